/*
 * Shows one order's details in a dialog the user cannot cancel and, for orders that can be
 * started, lets the driver start it. newInstance stores the order JSON and the list's status as
 * arguments, and onCreateView parses them back and fills the layout. Cost and distance appear only
 * for finished orders. A start button appears for the "active" list or for "planned" orders.
 * Starting saves the order's fields to shared preferences, deletes the cached client image file
 * and asks MainActivity to return to the main menu.
 */
package com.ralmenex.driver.ui.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ralmenex.driver.R;
import com.ralmenex.driver.ui.MainActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfoDialogFragment extends DialogFragment {

	public static OrderInfoDialogFragment newInstance(JSONObject item,
			String status) {
		OrderInfoDialogFragment dialog = new OrderInfoDialogFragment();

		Bundle args = new Bundle();
		// The order is passed as JSON text because a Bundle cannot hold a JSONObject; onCreateView
		// parses it back.
		args.putString("item", item.toString());
		// This is the status of the list the order came from, such as "active", and is checked
		// separately from the order's own "status" field.
		args.putString("status", status);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this fragment instance across configuration changes instead of recreating it.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy");
		SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");

		try {
			// If the item argument is missing this falls back to "{}", so every field reads as
			// empty.
			final JSONObject item = new JSONObject(getArguments().getString(
					"item", "{}"));

			ViewGroup root = (ViewGroup) inflater.inflate(
					R.layout.order_info_dialog, container, false);
			String status = item.optString("status");

			if (status.equals("finished")) {
				root.findViewById(R.id.ll_cost).setVisibility(View.VISIBLE);
				root.findViewById(R.id.ll_distance)
						.setVisibility(View.VISIBLE);
				TextView tv = (TextView) root.findViewById(R.id.distance);
				// dist is divided by 1000 and printed with two decimals, so 12340 becomes "12.34"
				// followed by the km string.
				tv.setText(String.format("%.2f %s",
						item.optLong("dist") / 1000.0,
						getString(R.string.order_info_km)));
				tv = (TextView) root.findViewById(R.id.price);
				tv.setText(getStringFromJson(item, "price") + " "
						+ getStringFromJson(item, "currency"));
			}
			// The raw status code is replaced by its display text here, after the "finished" check
			// above has used the raw value; unknown codes become "".
			status = getStatus(status);

			((TextView) root.findViewById(R.id.order_info_status)).setText(status);
			((TextView) root.findViewById(R.id.from)).setText(getStringFromJson(item,
					"from"));
			((TextView) root.findViewById(R.id.to)).setText(getStringFromJson(item,
					"to"));
			((TextView) root.findViewById(R.id.name)).setText(getStringFromJson(item,
					"p_name"));
			((TextView) root.findViewById(R.id.phone)).setText(getStringFromJson(
					item, "p_phone"));

			// The active list shows the planned time; other lists show the end time instead.
			if (getArguments().getString("status").equals("active")) {
				// time_plan is in seconds and Date expects milliseconds, so 1500 becomes 1500000;
				// a missing field gives 0, the epoch.
				Date date = new Date(item.optLong("time_plan") * 1000);
				TextView btn = (TextView) root
						.findViewById(R.id.order_info_start);
				btn.setVisibility(View.VISIBLE);

				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
						startOrder(item);
					}
				});

				((TextView) root.findViewById(R.id.date)).setText(formatDate
						.format(date));
				((TextView) root.findViewById(R.id.time)).setText(formatTime
						.format(date));

			} else {
				Date date = new Date(item.optLong("time_end") * 1000);
				((TextView) root.findViewById(R.id.date)).setText(formatDate
						.format(date));
				((TextView) root.findViewById(R.id.time)).setText(formatTime
						.format(date));
			}

			root.findViewById(R.id.back).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();
						}
					});

			// Planned orders get the same start button even when opened from a list other than
			// "active".
			if ("planned".equals(item.optString("status"))) {
				TextView btn = (TextView) root
						.findViewById(R.id.order_info_start);
				btn.setVisibility(View.VISIBLE);

				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
						startOrder(item);
					}
				});
			}
			// Removes the dialog's title bar.
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			// With cancel disabled, the back key and outside taps do not close the dialog; only
			// the back and start buttons do.
			setCancelable(false);
			return root;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reached only when the arguments fail to parse as JSON, leaving the fragment without a
		// view.
		return null;
	}

	/**
	 * The method to get String Value from JSONObject. If the value is the
	 * string "null" it returns an empty String
	 * 
	 * @param item
	 *            - The JSONObject where to get the String Value.
	 * @param name
	 *            - The name which should be found
	 * @return - The String value from JSONObject
	 */
	private String getStringFromJson(JSONObject item, String name) {
		// optString gives "" for a missing key, so a missing value and a null value both end up
		// empty.
		String ret = item.optString(name);
		if (ret.equals("null")) {
			ret = "";
		}
		return ret;
	}

	public void startOrder(JSONObject item) {
		SharedPreferences prefs = getActivity()
				.getSharedPreferences("driverSharedPreferences",
						Context.MODE_PRIVATE);

		// GET LATITUDE AND LONGITUDE

		float orderLatFrom = getOptFloat(item, "lat_from");
		float orderLonFrom = getOptFloat(item, "lon_from");
		float orderLatTo = getOptFloat(item, "lat_to");
		float orderLonTo = getOptFloat(item, "lon_to");

		// commit() writes synchronously, so the values are stored before MainActivity switches
		// screens.
		prefs.edit()
				.putString("selectedOrderId", item.optString("id"))
				.putString("selectedOrderName", item.optString("p_name"))
				.putString("selectedOrderFrom", item.optString("from"))
				.putString("selectedOrderTo", item.optString("to"))
				.putString("selectedOrderPhone", item.optString("p_phone"))
				.putFloat("selectedOrderLatFrom", orderLatFrom)
				.putFloat("selectedOrderLonFrom", orderLonFrom)
				.putString("selectedOrderImageURL", item.optString("p_image"))
				.putFloat("selectedOrderLatTo", orderLatTo)
				.putFloat("selectedOrderLonTo", orderLonTo).commit();
		// Any cached client_image.png in the app's files directory is removed whenever an order is
		// started.
		File file = new File(getActivity().getFilesDir(), "client_image.png");
		if (file.exists()) {
			file.delete();
		}
		((MainActivity) getActivity()).goToMainMenu();
	}

	/**
	 * This method is getting the optDouble from 'json' object and cast to the
	 * float value
	 * 
	 * @param json
	 *            JSON object to get the value from
	 * @param name
	 *            the name of the value
	 * @return the float value, or 200 if it is missing or not a number
	 */
	private float getOptFloat(JSONObject json, String name) {
		// The cast keeps NaN as NaN, so the check below still catches missing or non-numeric
		// values.
		float value = (float) json.optDouble(name);
		if (Float.isNaN(value)) {
			value = 200;
		}
		return value;
	}

	/**
	 * This method set's the correct status by the order state
	 * 
	 * @param status
	 *            the status of given order
	 * @return the translated state of order
	 */
	private String getStatus(String status) {
		// Checks each known status code in turn and returns the matching string resource; any
		// other code, including "", yields "".
		return status.equals("started") ? getString(R.string.status_started)
				: status.equals("finished") ? getString(R.string.status_finished) : status.equals("planned") ? 
						getString(R.string.status_planned) : status.equals("interrupted") ? 
								getString(R.string.status_interrupted) : status.equals("interrupted_by_passenger") ? 
										getString(R.string.status_interrupted_by_passenger) : status.equals("interrupted_by_driver") ? 
												getString(R.string.status_interrupted_by_driver) : status.equals("rejected_by_driver") ? 
														getString(R.string.status_rejected_by_driver) : status.equals("rejected_by_passenger") ? 
																getString(R.string.status_interrupted_by_passenger) : "";
	}
}
