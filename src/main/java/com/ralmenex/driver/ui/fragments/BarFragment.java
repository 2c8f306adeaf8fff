/*
 * Shows a status bar with Wi‑Fi and GPS icons, a stale-location warning and the driver's rating.
 * Each icon is tinted green, yellow or red. The Wi‑Fi icon follows system Wi‑Fi state broadcasts.
 * The GPS icon runs in one of two modes chosen through updateIcons. When collecting coordinates,
 * it counts the satellites used in the fix. Otherwise, it checks a stored last-location time each
 * time a local "location_updated" broadcast arrives. Listeners are added in onResume/updateIcons
 * and all removed in onPause. The last mode is kept in collectCoordinates so a later resume can
 * re-apply it.
 */
package com.ralmenex.driver.ui.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmenex.driver.R;

import java.util.Date;

public class BarFragment extends Fragment {

    private LocationManager mLocationManager;
    private WifiManager mWifiManager;
    /**
     * Registered for WIFI_STATE_CHANGED_ACTION in each onResume and unregistered in each onPause.
     */
    private BarFragmentBroadcastReceiver wifiStatusReceiver = new BarFragmentBroadcastReceiver();
    private ImageView gpsStatus;
    private ImageView wifiStatus;
    private ImageView warning;
    private View mRootView;
    private BarFragmentGpsListener gpsStatusListener;
    private BroadcastReceiver locationUpdatesReceiver;
    /**
     * The mode last passed to updateIcons; it is re-applied on every resume after the first,
     * because onPause removes its listener.
     */
    private boolean collectCoordinates = false;
    /**
     * Set in onCreateView so the first resume only paints the GPS icon red; no location listener
     * exists until updateIcons is called.
     */
    private boolean isJustCreated;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.bar_fragment, container, false);
        isJustCreated = true;
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        gpsStatus = (ImageView) mRootView.findViewById(R.id.gps_status);
        wifiStatus = (ImageView) mRootView.findViewById(R.id.wifi_status);
        warning = (ImageView) mRootView.findViewById(R.id.warning);
        warning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), R.string.old_location_info, Toast.LENGTH_LONG).show();
            }
        });

        // Check the Wifi status
        mWifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        // Green needs both Wi‑Fi on and the network location provider on; either one off gives
        // red.
        if (mWifiManager.isWifiEnabled()) {
            if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                wifiStatus.setColorFilter(Color.GREEN);
            } else {
                wifiStatus.setColorFilter(Color.RED);
            }
        } else {
            wifiStatus.setColorFilter(Color.RED);
        }

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(wifiStatusReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        if (isJustCreated) {
            isJustCreated = false;
            gpsStatus.setColorFilter(Color.RED);
        } else {
            updateIcons(collectCoordinates);
        }
    }

    /**
     * Switches the GPS icon between satellite-count mode (true) and stored-time mode (false) and
     * records the choice for later resumes.
     */
    public void updateIcons(boolean collectCoordinates) {
        this.collectCoordinates = collectCoordinates;
        // Each mode first removes the other's listener, so only one of them colours the icon.
        if (this.collectCoordinates) {
            if (locationUpdatesReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationUpdatesReceiver);
            }

            // If the GPS provider is off, no listener is added and the icon keeps its current
            // colour.
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (gpsStatusListener == null) {

                    gpsStatusListener = new BarFragmentGpsListener();
                }
                // Red until the first satellite-status event reports enough satellites.
                gpsStatus.setColorFilter(Color.RED);
                mLocationManager.addGpsStatusListener(gpsStatusListener);
            }
        } else {
            if (gpsStatusListener != null) {
                mLocationManager.removeGpsStatusListener(gpsStatusListener);
            }
            if (locationUpdatesReceiver == null) {
                locationUpdatesReceiver = new BarFragmentLocationUpdatesListener();
            }
            // Listens on the app's local broadcast bus only, not system-wide.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationUpdatesReceiver, new IntentFilter("location_updated"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // All three sources are removed so none of them updates views while the fragment is
        // paused; updateIcons adds the mode's listener back on resume.
        getActivity().unregisterReceiver(wifiStatusReceiver);
        if (gpsStatusListener != null) {
            mLocationManager.removeGpsStatusListener(gpsStatusListener);
        }
        if (locationUpdatesReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationUpdatesReceiver);
        }
    }

    private class BarFragmentBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With the network provider off, Wi‑Fi changes are ignored and the icon stays as it
            // was.
            if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                int wifiState = intent.getExtras().getInt(WifiManager.EXTRA_WIFI_STATE);
                // Intermediate states such as enabling or disabling match no case and leave the
                // colour unchanged.
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_ENABLED:
                        wifiStatus.setColorFilter(Color.GREEN);
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        wifiStatus.setColorFilter(Color.RED);
                        break;
                }
            }
        }
    }

    private class BarFragmentGpsListener implements GpsStatus.Listener {

        @Override
        public void onGpsStatusChanged(int event) {

            switch (event) {
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // Passing null makes LocationManager return a new GpsStatus object instead of
                    // filling an existing one.
                    GpsStatus status = mLocationManager.getGpsStatus(null);
                    int satsNumber = 0;
                    for (GpsSatellite satellite : status.getSatellites()) {
                        if (satellite.usedInFix()) {
                            satsNumber++;
                        }
                    }
                    // Only satellites used in the fix count: 0–3 gives red, 4–6 yellow, 7 or more
                    // green; for example, 5 used satellites gives yellow.
                    if (satsNumber >= 4) {
                        if (satsNumber >= 7) {
                            gpsStatus.setColorFilter(Color.GREEN);
                        } else {
                            gpsStatus.setColorFilter(Color.YELLOW);
                        }
                    } else {
                        gpsStatus.setColorFilter(Color.RED);
                    }
                    break;
            }
        }
    }

    private class BarFragmentLocationUpdatesListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The allowed age defaults to 600 seconds when the setting has never been stored.
            int secondsDiff = getActivity().getSharedPreferences("driverSharedPreferences", Context.MODE_PRIVATE)
                    .getInt("gdriverMaxAllowedTimeDiff", 600);
            long referenceTime = getActivity().getSharedPreferences("driverSharedPreferences", Context.MODE_PRIVATE)
                    .getLong("lastTimeKey", 0);
            // The stored time is compared in seconds, since current milliseconds are divided by
            // 1000; for example, now 10,000 and last 9,500 gives 500, under 600, so green; a
            // missing time of 0 makes the age huge, so red.
            if ((new Date().getTime() / 1000 - referenceTime) < secondsDiff) {
                // Coordinates are new
                gpsStatus.setColorFilter(Color.GREEN);
                warning.setVisibility(View.GONE);
            } else {
                // Coordinates are old
                gpsStatus.setColorFilter(Color.RED);
                warning.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), R.string.old_location_info, Toast.LENGTH_LONG).show();
            }

        }
    }

    // Set the rating, and display it. Allow to pass a NaN
    public void setRating(float rating) {
        // NaN becomes 0 so the text and the bar both show zero rather than "NaN".
        if (Float.isNaN(rating)) {
            rating = 0;
        }
        TextView ratingText = (TextView) mRootView.findViewById(R.id.rating_text);
        // For example, 4.5 shows the bar_rating string followed by "(4.5)", and NaN shows "(0.0)".
        ratingText.setText(getString(R.string.bar_rating) + "(" + rating + ")");
        RatingBar ratingBar = (RatingBar) mRootView.findViewById(R.id.rating_bar);
        ratingBar.setRating(rating);
    }

}
