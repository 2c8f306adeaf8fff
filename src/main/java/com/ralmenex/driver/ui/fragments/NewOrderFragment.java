/*
 * Shows an incoming order read from the gcmOrder* shared-preference keys and lets the driver
 * accept or reject it with a POST to the driver API. Each request sends svc, sid and the order id.
 * Both requests show the activity's progress dialog and hide it in every callback. Accepting an
 * order due within ten minutes copies the gcmOrder* values into selectedOrder* keys, writes the
 * client image to a file and opens the main menu. Accepting a later pre-order just returns to the
 * previous screen. A background thread loads the client image into clientBitmap, which the accept
 * path later saves. If loading has not finished by then, no image file is written.
 */
package com.ralmenex.driver.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralmenex.driver.MainUtils;
import com.ralmenex.driver.R;
import com.ralmenex.driver.receivers.DeleteNotificationReceiver;
import com.ralmenex.driver.ui.MainActivity;
import com.ralmenex.driver.util.Util;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class NewOrderFragment extends Fragment {

    private String mOrderId;

    /**
     * Kept from onAttach and used by the HTTP and dialog callbacks, which may run after
     * getActivity() has changed.
     */
    private Activity mActivity;
    private SharedPreferences mSharedPreferences;
    private boolean isPreOrder;
    /**
     * Written by the image-loading thread and read when approval succeeds; it stays null until
     * loading finishes or if loading fails.
     */
    private Bitmap clientBitmap;

    /**
     * The id travels in the arguments so it is restored with the fragment; onCreateView reads it
     * into mOrderId.
     */
    public static NewOrderFragment getInstance(String orderId) {
        Bundle bundle = new Bundle();
        bundle.putString("orderId", orderId);
        NewOrderFragment newOrderFragment = new NewOrderFragment();
        newOrderFragment.setArguments(bundle);
        return newOrderFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.new_order_fragment, container, false);

        mOrderId = getArguments().getString("orderId");
        mSharedPreferences = mActivity.getSharedPreferences("driverSharedPreferences", Context.MODE_PRIVATE);
        // Example: a planned time of 14:05 on 3 March 2024 is shown as "03.03.2024 14:05" in the
        // device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

        // Getting and setting required params
        ((TextView) rootView.findViewById(R.id.name)).setText(mSharedPreferences.getString("gcmOrderNameKey", ""));
        ((TextView) rootView.findViewById(R.id.phone)).setText(mSharedPreferences.getString("gcmOrderPhoneKey", ""));
        ((TextView) rootView.findViewById(R.id.from)).setText(mSharedPreferences.getString("gcmOrderFromKey", ""));
        ((TextView) rootView.findViewById(R.id.time)).setText(dateFormat.format(new Date(mSharedPreferences.getLong("gcmOrderTimePlanKey", 0))));
        // A pre-order is one planned more than 600,000 ms (ten minutes) ahead; 15 minutes ahead
        // gives 900,000, so it is a pre-order, while exactly ten minutes ahead is not.
        isPreOrder = (mSharedPreferences.getLong("gcmOrderTimePlanKey", 0) - new Date().getTime()) > 1000 * 60 * 10;

        // Only a pre-order shows the destination row; an immediate order hides it.
        if (!isPreOrder) {
            ((TextView) rootView.findViewById(R.id.new_order_type)).setText(R.string.notification_new_order);
            rootView.findViewById(R.id.new_order_destination_ll).setVisibility(View.GONE);
        } else {
            ((TextView) rootView.findViewById(R.id.new_order_destination)).setText(mSharedPreferences.getString("gcmOrderToKey", ""));
            rootView.findViewById(R.id.new_order_destination_ll).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.new_order_type)).setText(R.string.notification_new_preorder);
        }

        // On "Go" button clicked we are approving trip and moving to the main menu
        rootView.findViewById(R.id.go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                approveTrip();
            }
        });

        // On "Back" button clicked we are showing confirmation and stay on this page or reject trip and go to the main menu
        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.free_busy_cancel_order)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Здесь отправляем отказ и переходим в основное меню
                                rejectTrip();
                            }
                        }).setNegativeButton(android.R.string.no, null).create();

                // Wrapped as a caller-supplied dialog, so AppDialogFragment does not retain it
                // across activity recreation.
                AppDialogFragment confirm = AppDialogFragment.newInstance(dialog);
                confirm.show(getFragmentManager(), "confirm");
            }
        });
        // Get the bitmap from cached url
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because the load is synchronous; a missing URL is
                // passed as an empty string.
                clientBitmap = MainActivity.loadImageCachedSync(mSharedPreferences.getString("gcmOrderImageURL", ""));
                if (clientBitmap != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Looks up the view when the post runs, not when the thread started;
                            // once the driver has left the screen there is none.
                            if (getView() != null) {
                                ImageView clientImage = (ImageView) getView().findViewById(R.id.new_order_image);
                                clientImage.setImageBitmap(clientBitmap);
                            }
                        }
                    });
                }
            }
        }).start();

        return rootView;
    }

    private void approveTrip() {
        ((MainActivity) mActivity).showProgressDialog();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("svc", "approve_trip");
        if (mOrderId != null) {
            // JSONObject.quote adds the quotes and escapes the id; for example, id 42 gives
            // {"id":"42"}. With no id, the params field is not sent.
            params.put("params", "{\"id\":" + JSONObject.quote(mOrderId) + "}");
        }
        params.put("sid", ((MainActivity) mActivity).getSid());
        client.setTimeout(123);
        client.post("https://sdk.service.example/api/sdkdriver", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ((MainActivity) mActivity).hideProgressDialog();

                // A response without an "error" key only hides the progress dialog and changes
                // nothing else.
                if (response.has("error")) {
                    switch (response.optInt("error")) {

                        // After the driver confirms, the screen is popped. The broadcast to
                        // DeleteNotificationReceiver is sent at once, without waiting for the
                        // confirmation.
                        case Util.ERROR_ACCESS_DENIED: // Order Already Accepted
                            AlertDialog dialog = new AlertDialog.Builder(mActivity)
                                    .setMessage(R.string.free_busy_order_already_accepted)
                                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Здесь пользователь говорит что понял и мы просто переходим в основное меню
                                            mActivity.getFragmentManager().popBackStack();
                                        }
                                    }).create();

                            AppDialogFragment confirm = AppDialogFragment.newInstance(dialog);
                            confirm.show(getFragmentManager(), "confirm");
                            mActivity.sendBroadcast(new Intent(mActivity, DeleteNotificationReceiver.class));
                            break;

                        case Util.ERROR_WRONG_SESSION: // Re-login required

                            ((MainActivity) mActivity).reLogin();
                            break;

                        case Util.ERROR_SUCCESS: // It is OK
                            if (!isPreOrder) {
                                // commit writes synchronously, so the selected-order values are
                                // stored before the main menu is opened; the gcmOrder* keys are
                                // left in place.
                                mSharedPreferences.edit()
                                        .putString("selectedOrderId", mOrderId)
                                        .putString("selectedOrderPhone", mSharedPreferences.getString("gcmOrderPhoneKey", ""))
                                        .putString("selectedOrderName", mSharedPreferences.getString("gcmOrderNameKey", ""))
                                        .putString("selectedOrderFrom", mSharedPreferences.getString("gcmOrderFromKey", ""))
                                        .putString("selectedOrderTo", mSharedPreferences.getString("gcmOrderToKey", ""))
                                        .putString("selectedOrderImageURL", mSharedPreferences.getString("gcmOrderImageURL", ""))
                                        .putLong("selectedOrderTimePlan", mSharedPreferences.getLong("gcmOrderTimePlanKey", 0))
                                        .putFloat("selectedOrderLatFrom", mSharedPreferences.getFloat("gcmOrderLatFrom", 0))
                                        .putFloat("selectedOrderLonFrom", mSharedPreferences.getFloat("gcmOrderLonFrom", 0))
                                        .putFloat("selectedOrderLatTo", mSharedPreferences.getFloat("gcmOrderLatTo", 0))
                                        .putFloat("selectedOrderLonTo", mSharedPreferences.getFloat("gcmOrderLonTo", 0)).commit();
                                // Save client image to device
                                File clientImageFile = new File(mActivity.getFilesDir(), "client_image.png");
                                // If the image has not finished loading, nothing is written and
                                // any earlier client_image.png stays; otherwise FileOutputStream
                                // replaces the file's contents.
                                if (clientBitmap != null) {
                                    try {
                                        FileOutputStream out = new FileOutputStream(clientImageFile);
                                        // PNG is lossless, so the quality value 100 is ignored by
                                        // the compressor.
                                        clientBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                        out.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                ((MainActivity) mActivity).goToMainMenu();
                            } else {
                                // A pre-order leaves the selectedOrder* keys and the image file
                                // untouched.
                                getFragmentManager().popBackStack();
                                Toast.makeText(mActivity, R.string.preorder_accepted, Toast.LENGTH_LONG).show();
                            }
                            mActivity.sendBroadcast(new Intent(mActivity, DeleteNotificationReceiver.class));
                            break;
                        // Any other error code leaves the driver on this screen with a short
                        // toast.
                        default:
                            Toast.makeText(mActivity, R.string.unknown_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                ((MainActivity) mActivity).hideProgressDialog();
                // The message depends on connectivity at the moment of failure: a generic error
                // when online, a connection error when offline.
                if (MainUtils.haveInternet(mActivity)) {
                    Toast.makeText(mActivity, R.string.unknown_error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mActivity, R.string.error_internet_connection, Toast.LENGTH_LONG).show();
                }
            }

            // A body that is not a JSON object, such as an error page, fails the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    private void rejectTrip() {
        // Sending reject trip to a server
        ((MainActivity) mActivity).showProgressDialog();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("svc", "reject_trip");
        if (mOrderId != null) {
            params.put("params", "{\"id\":" + JSONObject.quote(mOrderId) + "}");
        }
        params.put("sid", ((MainActivity) getActivity()).getSid());
        client.post("https://sdk.service.example/api/sdkdriver", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ((MainActivity) mActivity).hideProgressDialog();
                // A missing "error" key reads as -1 and falls to default, so the screen stays open
                // with the progress dialog hidden.
                switch (response.optInt("error", -1)) {
                    case Util.ERROR_SUCCESS:
                        // The screen is popped from the activity's manager, because this runs in a
                        // callback that may fire after the fragment has been detached.
                        mActivity.getFragmentManager().popBackStack();
                        mActivity.sendBroadcast(new Intent(mActivity, DeleteNotificationReceiver.class));
                        break;
                    case Util.ERROR_WRONG_SESSION:
                        // Checking if we have a "error" field in response and if it is on "1" (Re-login required"
                        if (response.has("error")) {
                            if (response.optInt("error") == Util.ERROR_WRONG_SESSION) {
                                ((MainActivity) mActivity).reLogin();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                ((MainActivity) mActivity).hideProgressDialog();
                if (MainUtils.haveInternet(mActivity)) {
                    Toast.makeText(mActivity, R.string.unknown_error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mActivity, R.string.error_internet_connection, Toast.LENGTH_LONG).show();
                }
            }

            // A body that is not a JSON object, such as an error page, fails the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }
}
