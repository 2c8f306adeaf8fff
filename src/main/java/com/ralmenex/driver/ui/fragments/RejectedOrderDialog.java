/*
 * Builds one of three notice dialogs from the arguments' "event" value: a rejected order, an
 * upcoming order or a custom notification. Each case inflates a layout and fills it from plain
 * bundle strings or from JSON text stored in the bundle. Any built view gets a titleless,
 * transparent, non-cancelable window whose back view is the only way to close it. With no
 * arguments or an unknown event, no view is returned.
 */
package com.ralmenex.driver.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ralmenex.driver.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RejectedOrderDialog extends DialogFragment {
	/**
	 * Storing the data as arguments lets the framework hand the same bundle back when it recreates
	 * the fragment.
	 */
	public static RejectedOrderDialog newInstance(Bundle data) {
		RejectedOrderDialog f = new RejectedOrderDialog();
		f.setArguments(data);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle data = getArguments();
		if (data != null) {
			ViewGroup root = null;
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
			switch (data.getString("event", "")) {
				case "rejected_order": {
					root = (ViewGroup) inflater.inflate(R.layout.rejected_order_fragment, container, false);
					((TextView) root.findViewById(R.id.title)).setText(R.string.status_interrupted_by_passenger);
					((TextView) root.findViewById(R.id.name)).setText(data.getString("name", ""));
					((TextView) root.findViewById(R.id.from)).setText(data.getString("from_", ""));
					// time_plan is in seconds and is scaled to milliseconds, so "60" becomes 60000
					// ms. A missing value gives time 0.
					Date orderTime = new Date(Long.parseLong(data.getString("time_plan", "0")) * 1000L);
					((TextView) root.findViewById(R.id.date)).setText(dateFormat.format(orderTime));
					((TextView) root.findViewById(R.id.time)).setText(timeFormat.format(orderTime));
					break;
				}
				case "upcoming_order": {
					root = (ViewGroup) inflater.inflate(R.layout.rejected_order_fragment, container, false);
					((TextView) root.findViewById(R.id.title)).setText(R.string.upcoming_order);
					try {
						JSONObject jUser = new JSONObject(data.getString("user", "{}"));
						JSONObject jOrder = new JSONObject(data.getString("order", "{}"));
						((TextView) root.findViewById(R.id.name)).setText(jUser.optString("name"));
						((TextView) root.findViewById(R.id.from)).setText(jOrder.optString("address_from"));
						// Unlike time_plan, the order's time is used as milliseconds with no
						// scaling.
						Date orderTime = new Date(Long.parseLong(jOrder.optString("time", "0")));
						((TextView) root.findViewById(R.id.date)).setText(dateFormat.format(orderTime));
						((TextView) root.findViewById(R.id.time)).setText(timeFormat.format(orderTime));
						// The destination row is made visible only when address_to is not empty.
						if (!jOrder.optString("address_to").equals("")) {
							((TextView) root.findViewById(R.id.to)).setText(jOrder.optString("address_to"));
							root.findViewById(R.id.ll_to).setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				case "custom_notification":
					root = (ViewGroup) inflater.inflate(R.layout.custom_notification_fragment, container, false);
					try {
						JSONObject jNotification = new JSONObject(data.getString("notification", "{}"));
						((TextView) root.findViewById(R.id.title)).setText(jNotification.optString("title"));
						((TextView) root.findViewById(R.id.text)).setText(jNotification.optString("text"));
					} catch (JSONException e) {
						e.printStackTrace();
					}	
					break;
			}

			// The feature is requested before the returned view becomes the dialog's content,
			// because requestFeature must come before content is set.
			if (root != null) {
				getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				// Neither the back key nor a touch outside closes the dialog, so only the back
				// view's listener dismisses it.
				setCancelable(false);
				TextView okay = (TextView) root.findViewById(R.id.back);
				okay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dismiss();

					}
				});
				return root;
			}
		}
		return null;

	}
}
