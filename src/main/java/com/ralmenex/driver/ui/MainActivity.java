/*
 * The driver's main screen. It reads the login result from its start intent to get the session id
 * and save server settings in shared preferences, then hosts one fragment container whose content
 * is swapped by fragment transactions that use the back stack. It registers the device for push
 * messages, watches a preference key that holds a new order id and a local broadcast for rejected
 * orders, and touches the session once a minute while resumed. Every server call here posts a
 * "svc" name and the session id "sid" to one endpoint, and a wrong-session error code leads to
 * reLogin, which restarts the login flow and finishes this activity. onStart and onStop report
 * foreground or background state to the server.
 */
package com.ralmenex.driver.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.http.HttpResponseCache;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.ralmenex.driver.MainApp;
import com.ralmenex.driver.MainUtils;
import com.ralmenex.driver.R;
import com.ralmenex.driver.services.MainService;
import com.ralmenex.driver.ui.fragments.AppDialogFragment;
import com.ralmenex.driver.ui.fragments.BarFragment;
import com.ralmenex.driver.ui.fragments.MainFragment;
import com.ralmenex.driver.ui.fragments.MainMenuFragment;
import com.ralmenex.driver.ui.fragments.NewOrderFragment;
import com.ralmenex.driver.ui.fragments.OrdersListFragment;
import com.ralmenex.driver.ui.fragments.ProfileSettingsFragment;
import com.ralmenex.driver.ui.fragments.RejectedOrderDialog;
import com.ralmenex.driver.ui.fragments.SettingsFragment;
import com.ralmenex.driver.ui.fragments.TaximeterFragment;
import com.ralmenex.driver.util.GDriverTcp;
import com.ralmenex.driver.util.Util;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * These two keys keep the push registration id together with the versionCode it was obtained
     * under, so getRegistrationId can drop an id that was saved by an earlier build.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Passed as the request code to the Play Services error dialog that checkPlayServices shows
     * for a recoverable error.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Session id taken from the login result's "sid" member in onCreate, and null until then;
     * getSid turns null into "", while some requests send mSid as it is.
     */
    public String mSid;
    /**
     * A new Timer is created in each onResume and cancelled in onPause, because a cancelled Timer
     * cannot schedule again.
     */
    private Timer mTimer;
    private GoogleCloudMessaging gcm;
    /**
     * Set either from the stored registration or by gcm.register on a background thread, and read
     * later by sendRegistrationIdToBackend.
     */
    private String regid;
    /**
     * Application context set at the start of gcmCheckAndRegisterIfNeeded; setUpCache and the
     * TelephonyManager lookup in onCreate use it, so onCreate must call
     * gcmCheckAndRegisterIfNeeded before them.
     */
    private Context context;
    private GDriverTcp mGDriverTcp;

    /**
     * Registered on driverSharedPreferences only between onResume and onPause; of all the keys
     * that change, only "gcmOrderIdKey" opens the new-order screen, with the id it now holds.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener newOrderListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("gcmOrderIdKey")) {
                showNewOrder(sharedPreferences.getString("gcmOrderIdKey", ""));
            }
        }
    };

    /**
     * Receives local "order_rejected" broadcasts while resumed; an intent without the
     * rejected-order bundle is ignored, and one with it shows the same dialog that onNewIntent
     * shows.
     */
    private BroadcastReceiver rejectedOrderBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle rejectedOrderData = intent.getBundleExtra("com.ralmenex.driver.REJECTED_ORDER");
            if (rejectedOrderData != null) {
                RejectedOrderDialog rejectedOrderDialog = RejectedOrderDialog.newInstance(rejectedOrderData);
                rejectedOrderDialog.show(getFragmentManager(), "rejected_order");
            }
        }
    };

    /**
     * The one progress dialog this activity tracks; showProgressDialog replaces it and
     * hideProgressDialog clears it to null.
     */
    private AppDialogFragment progressDialog;

    /**
     * Returns true only when the availability check reports SUCCESS. A recoverable error shows the
     * system dialog and returns false; any other error finishes the activity and also returns
     * false, but the caller's code keeps running after that.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(getString(R.string.app_name), "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Gives "" when no id is stored or when it was stored under another versionCode. For example,
     * an id saved under version 5 is dropped once the app runs as version 6, and the caller then
     * registers again.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(getString(R.string.app_name), "Registration not found.");
            return "";
        }
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(getString(R.string.app_name), "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Called only after the backend answers with the success code, so an id the server never
     * confirmed is not kept and the next start registers again; commit writes to disk before it
     * returns.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(getString(R.string.app_name), "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * The package is looked up by this app's own name, so NameNotFoundException is not expected
     * and is rethrown unchecked.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The context argument is not used; the file is named after this class, so it is kept apart
     * from driverSharedPreferences.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Runs on every start, for a stored id as well as a new one. A success code saves the id
     * locally, a wrong-session code re-logs in, and any other code or a failed request is ignored.
     */
    private void sendRegistrationIdToBackend() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("svc", "update_registration_id");
        params.put("sid", mSid);
        // The params value is JSON text built by hand; for regid abc it is
        // {"registration_id":"abc"}.
        String postData = "{\"registration_id\":\"" + regid + "\"}";
        params.put("params", postData);
        client.post("https://backend.example/api/sdkdriver", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response.has("error") && response.optInt("error") == Util.ERROR_SUCCESS) {
                    storeRegistrationId(context, regid);
                } else if (response.has("error") && response.optInt("error") == Util.ERROR_WRONG_SESSION) {
                    reLogin();
                }
            }
        });
    }

    /**
     * gcm.register blocks on the network, so it runs in doInBackground. onPostExecute runs on the
     * UI thread and sends regid whether or not registration succeeded.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                sendRegistrationIdToBackend();
            }
        }.execute(null, null, null);
    }

    /**
     * Sets context first, because the background task and later steps in onCreate rely on it. A
     * valid stored id is sent straight away; otherwise the device registers and then sends the new
     * id.
     */
    public void gcmCheckAndRegisterIfNeeded() {
        context = getApplicationContext();
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(this);

            if (regid.isEmpty()) {
                registerInBackground();
            } else {
                sendRegistrationIdToBackend();
            }
        } else {
            Log.i(getString(R.string.app_name), "No valid Google Play Services APK found.");
        }
    }

    public String getSid() {
        return mSid != null ? mSid : "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        findViewById(R.id.main_fragment_container).setBackgroundResource(
                R.drawable.background);
        String carNumber = "";

        final Intent mainService = new Intent(this, MainService.class);

        // The login result is JSON text in the "loginResultKey" extra. Without it the activity
        // goes back to login. If the text is malformed, the exception is printed and setup
        // continues with mSid still null.
        try {
            String loginResultString = getIntent().getStringExtra(
                    "loginResultKey");
            if (loginResultString != null) {
                JSONObject loginResult = new JSONObject(loginResultString);
                if (loginResult != null) {
                    mSid = loginResult.optString("sid");
                    carNumber = loginResult.optString("num");

                    // The bar fragment is declared in the layout, so it already exists once
                    // setContentView returns.
                    BarFragment barFragment = (BarFragment) getFragmentManager()
                            .findFragmentById(R.id.bar_fragment);

                    barFragment.setRating((float) loginResult
                            .optDouble("rating"));

                    ImageView imageButton = (ImageView) findViewById(R.id.menu_button);
                    imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The first tap opens the menu as a back-stack entry named "Menu". A
                            // later tap with the menu in the stack calls popBackStack with flags
                            // 0, which pops only the entries above "Menu" and leaves the menu
                            // showing.
                            if (getFragmentManager().findFragmentByTag("Menu") == null) {
                                MainMenuFragment mainMenuFragment = new MainMenuFragment();
                                getFragmentManager()
                                        .beginTransaction().addToBackStack("Menu")
                                        .setTransition(
                                                FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                        .replace(R.id.main_fragment_container,
                                                mainMenuFragment, "Menu").commit();
                            } else {
                                getFragmentManager().popBackStack("Menu", 0);
                            }
                        }
                    });

                    JSONObject settings = loginResult
                            .optJSONObject("settings");
                    if (settings != null) {
                        // Settings are saved only when the object has more than three members;
                        // with three or fewer, the values saved by an earlier login stay in place.
                        if (settings.length() > 3) {

                            barFragment.updateIcons(settings
                                    .optBoolean("collectCoords"));

                            // Missing numbers are saved as 0 and missing strings as "". The image
                            // URL and status come from the top level of the login result, not from
                            // settings. stateKey is read back a few lines below, and the gdriver
                            // host and port are read at the end of onCreate.
                            getSharedPreferences(
                                    "driverSharedPreferences",
                                    Context.MODE_PRIVATE)
                                    .edit()
                                    .putString(
                                            "imageURL",
                                            loginResult
                                                    .optString("image_url"))
                                    .putInt("locationTimeIntervalKey",
                                            settings.optInt("ttc"))
                                    .putInt("sendTimeIntervalKey",
                                            settings.optInt("tts"))
                                    .putInt("angleLocationKey",
                                            settings.optInt("ma"))
                                    .putInt("distanceLocationKey",
                                            settings.optInt("md"))
                                    .putInt("stateKey",
                                            loginResult.optInt("status"))
                                    .putString("ipsHostKey",
                                            settings.optString("host"))
                                    .putInt("ipsPortKey",
                                            settings.optInt("port"))
                                    .putInt("newOrderTimeoutKey",
                                            settings.optInt("ot"))
                                    .putBoolean(
                                            "collectCoordsKey",
                                            settings.optBoolean("collectCoords"))
                                    .putString("gdriverTcpHost",
                                            settings.optString("g-driver-mobile-tcp-server-host"))
                                    .putInt("gdriverTcpPort",
                                            settings.optInt("g-driver-mobile-tcp-server-port"))
                                    .putInt("gdriverMaxAllowedTimeDiff",
                                            settings.optInt("g-driver-max-allowed-time-diff-sec"))
                                    .commit();
                        }
                    }
                }


                // Shows a rejected-order dialog if the intent that started this activity carried
                // one.
                onNewIntent(getIntent());


            } else {
                reLogin();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only on first creation; after a recreation the fragment manager restores the fragments
        // it had, so adding MainFragment again would stack a second copy. MainFragment is not
        // added to the back stack, so popping can never remove it.
        if (savedInstanceState == null) {
            parseCarNumber(carNumber);
            MainFragment freeBusyFragmentWithMap = new MainFragment();
            getFragmentManager().beginTransaction()
                    .disallowAddToBackStack()
                    .add(R.id.main_fragment_container, freeBusyFragmentWithMap)
                    .commit();
        }
        startService(mainService);

        gcmCheckAndRegisterIfNeeded();

        // Keeps the screen on and dismisses the keyguard while this activity exists; onDestroy
        // clears both flags.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // stateKey defaults to 1 when no login has saved it. States 0, 2 and 3 pass a throwaway
        // view with the free_busy id so that changeContent runs its pop branch, state 4 opens the
        // taximeter, and other values leave the main fragment as it is.
        int currentState = getSharedPreferences(
                "driverSharedPreferences", Context.MODE_PRIVATE).getInt(
                "stateKey", 1);

        if (currentState == 0 || currentState == 3 || currentState == 2) {
            View fakeView = new View(this);
            fakeView.setId(R.id.free_busy);
            changeContent(fakeView);
        } else if (currentState == 4) {
            goToTaximeter();
        }

        setUpCache();

        getDriverInfo();

        // If both the network and GPS providers are off, the user is offered the location
        // settings. The Wi-Fi toast shows only when some location provider is on and Wi-Fi is off.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder
                    .setTitle(null)
                    .setMessage(R.string.bar_location)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(settingsIntent);
                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialogBuilder.create().show();

        } else if (!wifiManager.isWifiEnabled()) {
            Toast.makeText(this, R.string.bar_wifi, Toast.LENGTH_SHORT).show();
        }

        // Host and port fall back to "" and 0 when the login result carried no such settings; the
        // connection is shut down in onDestroy.
        SharedPreferences settings = getSharedPreferences("driverSharedPreferences", Context.MODE_PRIVATE);
        final TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tManager.getDeviceId();
        mGDriverTcp = new GDriverTcp(settings.getString("gdriverTcpHost", ""),
                settings.getInt("gdriverTcpPort", 0), mSid, imei, this);
    }

    /**
     * Installs a 10 MiB (10 * 1024 * 1024 = 10,485,760 bytes) response cache under the "http"
     * cache folder. Once installed it backs HttpURLConnection requests that enable caching, such
     * as the one in loadImageCachedSync. If installation fails, it is only logged.
     */
    private void setUpCache() {
        try {
            File httpCacheDir = new File(context.getCacheDir(), "http");
            long httpCacheSize = 10 * 1024 * 1024;
            HttpResponseCache.install(httpCacheDir, httpCacheSize);
        } catch (IOException e) {
            Log.d("CacheControl", "HTTP response cache installation failed:" + e);
        }
    }

    /**
     * Passes on any rejected-order bundle from the intent that started this activity, so the login
     * screen can still get it, then finishes so the old session's screen is not left behind.
     */
    public void reLogin() {
        Intent intent = new Intent(this, ProgressActivity.class);
        Bundle rejectedOrderData = getIntent().getBundleExtra("com.ralmenex.driver.REJECTED_ORDER");
        if (rejectedOrderData != null) {
            intent.putExtra("com.ralmenex.driver.REJECTED_ORDER", rejectedOrderData);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Splits on runs of whitespace: the last token becomes the second part and the earlier tokens,
     * joined by single spaces, the first. "AB 123 CD" gives {"AB 123", "CD"}, a single token "X"
     * gives {"", "X"}, and "" gives {"", ""}.
     */
    private String[] parseCarNumber(String num) {
        String numFirstPart = "";
        String numSecondPart = "";
        String[] numArray = num.split("\\s+");
        for (int i = 0; i < numArray.length; i++) {
            if (i == numArray.length - 1) {
                numSecondPart = numArray[i];
            } else if (i == 0) {
                numFirstPart += numArray[i];
            } else {
                numFirstPart += " " + numArray[i];
            }
        }
        return new String[]{numFirstPart, numSecondPart};
    }

    /**
     * A null or empty id does nothing. Nothing here clears gcmOrderIdKey, so onResume shows
     * whatever id the key holds at that moment.
     */
    private void showNewOrder(String orderId) {
        if (orderId != null && !orderId.equals("")) {
            NewOrderFragment newOrderFragment = NewOrderFragment
                    .getInstance(orderId);
            getFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .replace(R.id.main_fragment_container, newOrderFragment)
                    .addToBackStack("").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A non-empty "number_updated" is handled once and then reset to "", so the next resume
        // skips it.
        if (!getSharedPreferences(
                "driverSharedPreferences", Context.MODE_PRIVATE)
                .getString("number_updated", "").equals("")) {

            parseCarNumber(getSharedPreferences(
                    "driverSharedPreferences",
                    Context.MODE_PRIVATE).getString("number_updated", ""));

            getSharedPreferences(
                    "driverSharedPreferences",
                    Context.MODE_PRIVATE).edit()
                    .putString("number_updated", "").commit();
        }

        // The default is null, which showNewOrder ignores when no order has arrived.
        String newOrderId = getSharedPreferences(
                "driverSharedPreferences", Context.MODE_PRIVATE)
                .getString("gcmOrderIdKey", null);
        showNewOrder(newOrderId);

        // onPause removes this listener, so the new-order screen is only pushed while the activity
        // is in front.
        getSharedPreferences("driverSharedPreferences", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(newOrderListener);

        // Keep the server session alive once a minute
        mTimer = new Timer();
        // The first run is after 60,000 ms and then every 60,000 ms. It runs on the Timer's own
        // thread, which is why touchSession uses a blocking client and posts reLogin to the UI
        // thread.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                touchSession();
            }

        }, 1 * 60 * 1000, 1 * 60 * 1000);

        // onPause unregisters this receiver; registering and unregistering must stay paired,
        // because unregistering a receiver that was never registered throws.
        LocalBroadcastManager.getInstance(this).registerReceiver(rejectedOrderBroadcastReceiver,
                new IntentFilter("order_rejected"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        getSharedPreferences("driverSharedPreferences", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(newOrderListener);
        // Stops the session touches; the next onResume schedules them on a new Timer.
        mTimer.cancel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rejectedOrderBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Any exception from shutting down is caught and printed, so the rest of the teardown
            // and the logout still run.
            mGDriverTcp.shutDown();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Resetting the background to 0 drops the container's reference to the drawable.
        findViewById(R.id.main_fragment_container).setBackgroundResource(0);

        // Runs when the activity is destroyed for good, without waiting for the response. A
        // configuration change keeps the session, since the recreated activity uses the same sid.
        if (!isChangingConfigurations()) {
            logout();
        }

        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Pops one entry when there is one; with an empty stack the main fragment stays and nothing
     * happens.
     */
    public void back(View view) {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * The request is fire-and-forget: the handler overrides nothing, so any answer or error has no
     * effect here.
     */
    public void logout() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("svc", "logout");
        params.put("sid", mSid);
        client.post("https://backend.example/api/sdkdriver", params,
                new JsonHttpResponseHandler() {
                });
    }

    /**
     * The dialog is wrapped in a dialog fragment. On confirm, logout runs first, while mSid still
     * names the session, then the service stops, user data is cleared, the login screen starts and
     * this activity finishes.
     */
    public void changeUser(View view) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.main_activity_change_user)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logout();
                                stopService(new Intent(MainActivity.this, MainService.class));
                                clearUserData();
                                finish();
                            }
                        }).setNegativeButton(android.R.string.no, null)
                .create();

        AppDialogFragment confirm = AppDialogFragment.newInstance(dialog);
        confirm.show(getFragmentManager(), "confirm");

    }

    /**
     * Sets the user and hash keys to "" rather than removing them, wipes the whole profile file
     * that getDriverInfo fills, deletes the saved driver image, and starts the login screen; the
     * caller finishes this activity.
     */
    private void clearUserData() {
        getSharedPreferences("driverSharedPreferences", MODE_PRIVATE)
                .edit()
                .putString("userKey", "")
                .putString("hashKey", "")
                .commit();
        getSharedPreferences("driverSettingsPreferences", MODE_PRIVATE)
                .edit()
                .clear()
                .commit();

        File file = new File(getFilesDir(), "driver_image.png");
        file.delete();

        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Chooses the screen by the view's id. free_busy pops the top entry to go back toward the main
     * fragment. Pre-orders and history share OrdersListFragment, told apart by orderStatusKey
     * "active" or "finished". Unknown ids do nothing.
     */
    public void changeContent(View view) {
        Fragment fragment = null;
        switch (view.getId()) {
            case R.id.free_busy:
                getFragmentManager().popBackStack();
                break;
            case R.id.pre_orders:
                fragment = new OrdersListFragment();
                Bundle paramsPreOrders = new Bundle();
                paramsPreOrders.putString("orderStatusKey", "active");
                fragment.setArguments(paramsPreOrders);
                break;
            case R.id.orders_history:
                fragment = new OrdersListFragment();
                Bundle paramsOrdersHistory = new Bundle();
                paramsOrdersHistory.putString("orderStatusKey", "finished");
                fragment.setArguments(paramsOrdersHistory);
                break;
            case R.id.settings:
                fragment = new SettingsFragment();
                break;
            default:
                break;
        }
        if (fragment != null) {
            getFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .replace(R.id.main_fragment_container, fragment)
                    .addToBackStack("").commit();
        }
    }

    /**
     * Pushed on the back stack, so back returns to the screen below it.
     */
    public void goToTaximeter() {
        getFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.main_fragment_container, new TaximeterFragment())
                .addToBackStack("").commit();
    }

    /**
     * popBackStack only queues a pop and the count does not change until the pops run, so the
     * count is read once and one pop is queued per entry; with 3 entries, 3 pops leave only the
     * main fragment.
     */
    public void goToMainMenu() {
        for (int count = getFragmentManager().getBackStackEntryCount(); count > 0; --count) {
            getFragmentManager().popBackStack();
        }
    }

    public void showProfileSettings(View view) {
        getFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.main_fragment_container, new ProfileSettingsFragment())
                .addToBackStack("").commit();
    }

    /**
     * SyncHttpClient blocks the calling thread, here the Timer thread, and its callbacks run on
     * that thread as well. Only the wrong-session code is handled: reLogin starts an activity, so
     * it is posted to the UI thread.
     */
    private void touchSession() {
        SyncHttpClient client = new SyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("svc", "touch");
        params.put("sid", getSid());
        client.post("https://backend.example/api/sdkdriver", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        if (response.has("error") && response.optInt("error") == Util.ERROR_WRONG_SESSION) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    reLogin();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * The state flag is set before the request so code that checks it sees background at once;
     * true tells the server the app went to the background.
     */
    @Override
    protected void onStop() {
        MainApp.applicationState = MainApp.STATE_BACKGROUND;
        updateApplicationStatus(true);
        super.onStop();
    }

    /**
     * Runs after super.onStart, so the server is told the app is in the foreground each time the
     * activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        MainApp.applicationState = MainApp.STATE_FOREGROUND;
        updateApplicationStatus(false);
    }

    /**
     * Also called directly from onCreate with the starting intent, so a rejected-order bundle gets
     * the same dialog whether it arrives at launch or later.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle rejectedOrderData = intent.getBundleExtra("com.ralmenex.driver.REJECTED_ORDER");
        if (rejectedOrderData != null) {
            RejectedOrderDialog rejectedOrderDialog = RejectedOrderDialog.newInstance(rejectedOrderData);
            rejectedOrderDialog.show(getFragmentManager(), "rejected_order");
        }
    }

    /**
     * Any visible dialog is dismissed first, so only the newest one is tracked and
     * hideProgressDialog closes that one.
     */
    public synchronized void showProgressDialog() {
        if (progressDialog != null && progressDialog.isVisible()) {
            progressDialog.dismiss();
        }
        Bundle arguments = new Bundle();
        arguments.putInt(AppDialogFragment.PARAM_TYPE, AppDialogFragment.PROGRESS_DIALOG);
        arguments.putInt(AppDialogFragment.PARAM_TEXT_RES, R.string.wait);
        progressDialog = AppDialogFragment.newInstance(arguments);
        progressDialog.show(getFragmentManager(), "progress");
    }

    /**
     * dismissAllowingStateLoss is used because this runs from network callbacks, which may arrive
     * after the activity saved its state, when a plain dismiss would throw. The field is cleared
     * even if the dialog was not visible.
     */
    public synchronized void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isVisible()) {
            progressDialog.dismissAllowingStateLoss();
        }
        progressDialog = null;
    }

    /**
     * orderId must not be null; "" sends only the status. State 2 with orderId "15" sends
     * {"status":2,"orderId":"15"}. Success saves and broadcasts the new state, wrong session
     * re-logs in, and any other code, including a missing one read as -1, shows an error toast.
     */
    public void updateStatusOnServer(final int state, String orderId) {
        showProgressDialog();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("svc", "update_status");
        params.put("sid", getSid());
        String postString;
        if (orderId.equals("")) {
            postString = "{\"status\":" + state + "}";
        } else {
            postString = "{\"status\":" + state + ",\"orderId\":\"" + orderId + "\"}";
        }
        params.put("params", postString);
        client.post("https://backend.example/api/sdkdriver", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                hideProgressDialog();
                switch (response.optInt("error", -1)) {
                    case Util.ERROR_SUCCESS:
                        driverStatusUpdated(state);
                        break;
                    case Util.ERROR_WRONG_SESSION:
                        reLogin();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), R.string.unknown_error, Toast.LENGTH_LONG).show();
                        break;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideProgressDialog();
                // The toast tells a missing connection apart from other failures, which all show
                // the generic error.
                if (MainUtils.haveInternet(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), R.string.unknown_error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.error_internet_connection, Toast.LENGTH_LONG).show();
                }
            }

            // A body that is not a JSON object, such as an error page, fails the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * The state is committed before the broadcast, so receivers of "status_updated" read the new
     * value.
     */
    private void driverStatusUpdated(int newStatus) {
        getSharedPreferences("driverSharedPreferences", Context.MODE_PRIVATE)
                .edit()
                .putInt("stateKey", newStatus)
                .commit();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(new Intent("status_updated"));
    }

    /**
     * On a success code, stores the profile in driverSettingsPreferences and broadcasts
     * "profile_updated" after the commit. The car entry joins model and mark with a space, so with
     * both missing it holds " ".
     */
    private void getDriverInfo() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("svc", "get_profile");
        params.put("sid", getSid());
        client.post("https://backend.example/api/sdkdriver", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response.has("error") && response.optInt("error") == Util.ERROR_SUCCESS) {
                    SharedPreferences driverInfo = getSharedPreferences("driverSettingsPreferences", MODE_PRIVATE);
                    driverInfo.edit()
                            .putString("driverNameKey", getFormattedValue(response, "name"))
                            .putString("driverPhoneKey", getFormattedValue(response, "phone"))
                            .putString("driverCarKey", getFormattedValue(response, "car_model") + " "
                                    + getFormattedValue(response, "car_mark"))
                            .putString("driverCarNumberKey", getFormattedValue(response, "car_num"))
                            .putString("driverImageURLKey", getFormattedValue(response, "image_url"))
                            .commit();
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("profile_updated"));
                }
            }

        });
    }

    /**
     * optString gives "" for a missing member and the text "null" for a JSON null, and both end up
     * as "". For example, {"phone":null} gives "" for "phone".
     */
    private static String getFormattedValue(JSONObject jsonObject, String member) {
        return jsonObject.optString(member) != null && !jsonObject.optString(member).equals("null") ? jsonObject.optString(member) : "";
    }

    /**
     * This makes a blocking network call, so it must not run on the main thread. setUseCaches with
     * max-age=0 lets the installed cache keep the image but makes it check with the server before
     * each use. The result is null for an empty URL, an I/O error, or data that cannot be decoded.
     */
    public static Bitmap loadImageCachedSync(String imageUrl) {
        Bitmap bmp = null;
        if (!"".equals(imageUrl)) {
            try {
                URL url = new URL(imageUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setUseCaches(true);
                urlConnection.addRequestProperty("Cache-Control", "max-age=0");
                InputStream in = urlConnection.getInputStream();
                bmp = BitmapFactory.decodeStream(in);
                in.close();
                urlConnection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bmp;
    }

    /**
     * Both handlers are empty, so the server's answer and any failure are ignored; uses mSid
     * directly, so the value sent is null if login parsing never set it.
     */
    public void updateApplicationStatus(boolean isBackground) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("svc", "update_application_status");
        params.put("sid", mSid);
        params.put("background", isBackground);
        client.post("https://backend.example/api/sdkdriver", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }

}
