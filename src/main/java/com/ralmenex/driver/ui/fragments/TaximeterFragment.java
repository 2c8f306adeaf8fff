/*
 * Shows a running taximeter during a trip and a receipt when the trip ends. While the fragment
 * lives, a Handler reruns getTripDataRunnable every UPDATE_TIMEOUT ms; each run posts
 * "get_trip_data" with the session id and pushes the returned price, duration and distance into
 * three CountDownView counters. Tapping the action view calls endTrip, which posts "end_trip" for
 * the order id kept in shared preferences. On success, showCheck stops the polling, fills in the
 * receipt and slides it into view, then rebinds the action view so it returns to the main menu. A
 * layout listener sizes the receipt container so it stays tucked behind the check components area
 * until that slide.
 */
package com.ralmenex.driver.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralmenex.driver.MainUtils;
import com.ralmenex.driver.R;
import com.ralmenex.driver.ui.MainActivity;
import com.ralmenex.driver.ui.views.CountDownView;
import com.ralmenex.driver.util.Util;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Fragment that represents taximeter
 */
public class TaximeterFragment extends Fragment {
    /*Taxometer layout components*/
    private CountDownView mPriceCountDownView;
    /**
     * Both the polling replies and the end-of-trip reply update these counters, as well as the
     * price counter.
     */
    private CountDownView mDistanceCountDownView;
    private CountDownView mDurationCountDownView;

    /**
     * Begins as the end-trip button; after showCheck it leads back to the main menu.
     */
    private TextView mCheckAction;
    private ViewGroup mCheckComponentsContainer;
    /**
     * Holds the inflated receipt; its height and negative top margin come from
     * mCheckComponentsContainer's height.
     */
    private ViewGroup mCheckContainer;

    /*Shared preferences used for saving necessary information*/
    private SharedPreferences mPreferences;

    /*Task used for posting trip data update every UPDATE_TIMEOUT milliseconds*/
    private Runnable getTripDataRunnable = new Runnable() {
        @Override
        public void run() {
            getTripData();
            // Because the runnable reschedules itself, polling continues until removeCallbacks is
            // called; requests go out on schedule whether or not the previous one has answered.
            mHandler.postDelayed(getTripDataRunnable, UPDATE_TIMEOUT);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this, the Handler would keep sending requests after the fragment is gone.
        mHandler.removeCallbacks(getTripDataRunnable);
    }

    /*Handler for posting timed runnable*/
    private Handler mHandler;
    /*Interval in milliseconds in which we will query information about current trip*/
    private static final int UPDATE_TIMEOUT = 5000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPreferences = getActivity().getSharedPreferences("driverSharedPreferences", Context.MODE_PRIVATE);
        View rootView = inflater.inflate(R.layout.taximeter_fragment, container, false);

        mHandler = new Handler();
        // The first poll runs one interval after the view is created, not right away; new
        // Handler() binds to the thread running onCreateView, which is the main thread.
        mHandler.postDelayed(getTripDataRunnable, UPDATE_TIMEOUT);

        // getDimension returns pixels, so dividing by density turns the offset resource back into
        // dp before it is passed on.
        mPriceCountDownView = new CountDownView(getActivity(), 5, getResources().getColor(R.color.counter_yellow), (int) (getResources().getDimension(R.dimen.big_taximiter_offset) / getResources().getDisplayMetrics().density), 0);
        ViewGroup priceGroup = (ViewGroup) rootView.findViewById(R.id.main_counter_container);
        priceGroup.addView(mPriceCountDownView);

        mDistanceCountDownView = new CountDownView(getActivity(), 4, getResources().getColor(R.color.counter_yellow), 5, 3);
        mDurationCountDownView = new CountDownView(getActivity(), 5, getResources().getColor(R.color.counter_yellow), 5, 3);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The resource goes from pixels to dp and back to pixels, so the margin is the resource's
        // pixel size up to truncation; e.g. 8dp at density 2 gives 16px, then 8, then 16.
        params.leftMargin = params.rightMargin  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.small_taximiters_margins) / getResources().getDisplayMetrics().density, getResources().getDisplayMetrics());

        // Both counters share one LayoutParams instance, so a later change to it affects both.
        mDurationCountDownView.setLayoutParams(params);
        mDistanceCountDownView.setLayoutParams(params);

        ViewGroup distanceContainer = (ViewGroup) rootView.findViewById(R.id.distance_counter_container);
        distanceContainer.addView(mDistanceCountDownView);

        ViewGroup timeContainer = (ViewGroup) rootView.findViewById(R.id.time_counter_container);
        timeContainer.addView(mDurationCountDownView);

        mCheckComponentsContainer = (ViewGroup) rootView.findViewById(R.id.check_components_container);
        mCheckComponentsContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int newHeight = mCheckComponentsContainer.getHeight();
                // A height of 0, as seen before the first layout pass, is ignored; since
                // currentCheckHeight starts at 0, the first nonzero height is always applied.
                if (newHeight != 0 && currentCheckHeight != newHeight) { //only react when the height has changed
                    currentCheckHeight = newHeight;

                    int offsetDp = 6;
                    int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offsetDp, getResources().getDisplayMetrics());

                    LinearLayout.LayoutParams paramsCheck = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, currentCheckHeight - offset);
                    // With height h and offset o, the receipt is h - o tall and pulled up by h -
                    // 2o so it overlaps the components area; e.g. h = 300px and o = 18px (6dp at
                    // density 3) give a height of 282 and a top margin of -264.
                    paramsCheck.setMargins(offset, -(currentCheckHeight - offset * 2), offset, 0);
                    mCheckContainer.setLayoutParams(paramsCheck);
                }
            }
        });

        // This is assigned after the listener is registered, but the listener only fires on a
        // layout pass that comes after onCreateView returns.
        mCheckContainer = (ViewGroup) rootView.findViewById(R.id.check_container);
        mCheckAction = (TextView) rootView.findViewById(R.id.check_action);

        mCheckAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endTrip();
            }
        });

        return rootView;
    }

    private int currentCheckHeight;

    private void endTrip() {
        // The stored client image is removed before the request is sent, so it is gone even if
        // ending the trip fails.
        File clientImageFile = new File(getActivity().getFilesDir(), "client_image.png");
        if (clientImageFile.exists()) {
            clientImageFile.delete();
        }

        ((MainActivity)getActivity()).showProgressDialog();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        params.put("svc", "end_trip");
        // The id is sent only when one is saved; otherwise the request carries just svc and sid.
        if (!mPreferences.getString("selectedOrderId", "").equals(""))
            params.put("params", "{\"id\":\"" + mPreferences.getString("selectedOrderId", "") + "\"}");

        params.put("sid", ((MainActivity)getActivity()).getSid());
        // Timeout in milliseconds; a request still unanswered after 25 s goes to onFailure, which
        // hides the progress dialog.
        client.setTimeout(25000);
        client.post("https://sdk.driver-backend.example/api/sdkdriver", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                // As on failure, the response can arrive after the fragment is detached, when
                // getActivity() returns null and the screen is not touched.
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.hideProgressDialog();
                }
                // A missing "error" field becomes -1 and falls to the default branch, so a body of
                // {} shows the unknown-error toast.
                switch (jsonObject.optInt("error", -1)) {
                    case Util.ERROR_SUCCESS:
                        // The order id is cleared only on success; after a failure the button
                        // still calls endTrip, so it can retry with the same id.
                        mPreferences.edit().putString("selectedOrderId", "").commit();
                        if (activity != null) {
                            showCheck(jsonObject);
                        }
                        break;
                    case Util.ERROR_WRONG_SESSION:
                        if (activity != null) {
                            activity.reLogin();
                        }
                        break;
                    default:
                        if (activity != null) {
                            Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.hideProgressDialog();

                    // A failure while a connection exists is reported as an unknown error; the
                    // connection message appears only when haveInternet reports none.
                    if (MainUtils.haveInternet(activity)) {
                        Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(activity, R.string.error_internet_connection, Toast.LENGTH_LONG).show();
                }
            }

            // A body that is not a JSON object, such as an error page, fails the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The cast selects the JSONObject overload, so a null body reaches the handler
                // above.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Shows trip data after it was finished and replaces the action button to move the app to the main menu
     * @param orderData end trip response
     */
    private void showCheck(JSONObject orderData) {
        // Stops scheduling further polls, so the counters keep the final figures set below.
        mHandler.removeCallbacks(getTripDataRunnable);

        mPreferences.edit().putInt("stateKey", 1).commit();

                /*Show check page, replace button actions to move app to main menu screen*/
        View checkLayout = getActivity().getLayoutInflater().inflate(R.layout.check_layout, null);
        // time_end is in seconds: it is multiplied by 1000 for Date and reduced by time_start to
        // get the duration.
        long time = orderData.optLong("time_end");

        SimpleDateFormat endFormat = new SimpleDateFormat("dd.MM.yyyy/HH:mm:ss");
        ((TextView) checkLayout.findViewById(R.id.time)).setText(endFormat.format(new Date(orderData.optLong("time_end") * 1000)));
        // The counter receives price through optInt, so a fractional price is truncated; e.g.
        // 150.75 shows as 150, while the receipt line shows 150.75.
        mPriceCountDownView.updateValue(orderData.optInt("price"));

        ((TextView) checkLayout.findViewById(R.id.from)).setText(getString(R.string.status_from) + orderData.optString("from"));
        ((TextView) checkLayout.findViewById(R.id.to)).setText(getString(R.string.check_where) + orderData.optString("to"));
        ((TextView) checkLayout.findViewById(R.id.price)).setText(getString(R.string.taximeter_cost) + orderData.optDouble("price") + " " + orderData.optString("currency"));
        ((TextView) checkLayout.findViewById(R.id.distance)).setText(getString(R.string.taximeter_distance_1) + orderData.optDouble("dist") / 1000.0 + getString(R.string.taximeter_km));

        // diff is in whole seconds; diff / 60 * 60 keeps only full minutes, so 125 s gives mins 2,
        // seconds 120, diff 5 and countdownNumber 205, which is minutes times 100 plus the seconds
        // left over.
        int diff = (int) (time - orderData.optLong("time_start"));
        long mins = diff / 60;

        int seconds = diff / 60 * 60;
        diff = diff - seconds;
        int countdownNumber = (int) (mins * 100 + diff);

        mDurationCountDownView.updateValue(countdownNumber);
        // Integer division by 100, so 2345 gives 23; the receipt line shows the same dist / 1000.0
        // followed by the km label, 2.345.
        mDistanceCountDownView.updateValue(orderData.optInt("dist") / 100);
        ((TextView)checkLayout.findViewById(R.id.order_time)).setText(getString(R.string.taximeter_time) +  ": " + mins + getString(R.string.taximeter_min));

        mCheckContainer.addView(checkLayout);

        final int fromTopMargin = ((LinearLayout.LayoutParams)mCheckContainer.getLayoutParams()).topMargin;
        final int toTopMargin = -(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        Animation animation = new Animation() {
            // Animates topMargin over one second from its current value to -6dp; e.g. from -264 to
            // -18 px the difference is -246, so at interpolatedTime 0.5 the margin is -141.
            int difference = fromTopMargin - toTopMargin;
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mCheckContainer.getLayoutParams();
                params.topMargin = fromTopMargin - (int) (difference * interpolatedTime);
                // Setting the params again on each frame requests a layout pass, which makes the
                // margin change visible.
                mCheckContainer.setLayoutParams(params);
            }
        };

        animation.setDuration(1000);
        mCheckContainer.startAnimation(animation);

        mCheckAction.setText(getString(R.string.taximeter_finish));
        // This replaces the end-trip listener, so once the receipt is shown a tap goes to the main
        // menu instead of ending the trip again.
        mCheckAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).goToMainMenu();
            }
        });
    }

    /**
     * Executing trip data update request
     */
    private void getTripData() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        params.put("svc", "get_trip_data");
        MainActivity currentActivity = ((MainActivity)getActivity());
        // If the fragment is detached, the request is still sent, only without sid.
        if (currentActivity != null)
            params.put("sid", currentActivity.getSid());
        client.post("https://sdk.driver-backend.example/api/sdkdriver", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                // Checking has("error") first means a body without the field is ignored instead of
                // reading optInt's default of 0.
                if (jsonObject.has("error") && jsonObject.optInt("error") == Util.ERROR_SUCCESS) {
                    mPriceCountDownView.updateValue(jsonObject.optInt("price"));

                    int duration = jsonObject.optInt("duration");
                    // Packs minutes and seconds the same way as showCheck: e.g. duration 61 gives
                    // mins 1, seconds 60, remainder 1 and countdownNumber 101.
                    int mins = duration / 60;
                    int seconds = duration / 60 * 60;

                    duration = duration - seconds;
                    int countdownNumber = mins * 100 + duration;

                    mDurationCountDownView.updateValue(countdownNumber);
                    mDistanceCountDownView.updateValue(jsonObject.optInt("distance") / 100);
                } else if (jsonObject.has("error") && jsonObject.optInt("error") == Util.ERROR_WRONG_SESSION) {
                    if (getActivity() != null)
                        ((MainActivity)getActivity()).reLogin();
                }
            }
        });
    }
}
