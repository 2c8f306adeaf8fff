/*
 * Signs the driver in against the dispatch API and shows why a sign-in failed. The static login
 * posts user, password and device id. On an accepted answer it saves the user and the encrypted
 * password before calling the caller's handler. Every other outcome reaches the handler's
 * JSONObject onFailure. The click handler and ProgressActivity both go through it. The click
 * handler opens MainActivity on success, or fills the error text via showError. onCreate shows an
 * error passed in by the screen that opened it.
 */
package com.ralmenex.driver.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralmenex.driver.Constants;
import com.ralmenex.driver.R;
import com.ralmenex.driver.ui.fragments.AppDialogFragment;
import com.ralmenex.driver.util.Util;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login_activity);
    findViewById(R.id.container).setBackgroundResource(R.drawable.login_bg);
    Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    int width = size.x;
    // Side padding is 9% of the screen width, e.g. 97 px each side on a 1080 px display.
    findViewById(R.id.container).setPadding((int) (width * 0.09), 0, (int) (width * 0.09), 0);
    if (getIntent().getStringExtra("error") != null) {
      try {
        showError(new JSONObject(getIntent().getStringExtra("error")), null);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Clearing the background lets the view drop its drawable when the screen closes.
    findViewById(R.id.container).setBackgroundResource(0);
  }

  /**
   * A null pass means re-login with the saved password. Callers only need onSuccess(JSONObject)
   * and onFailure(..., JSONObject), because every array, text or error outcome is routed to that
   * onFailure.
   */
  public static void login(final String user, String pass, final JsonHttpResponseHandler handler, final Context context) {
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams requestParams = new RequestParams();
    requestParams.put("svc", "login");
    TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(TELEPHONY_SERVICE));
    // The device id is sent to the server and is also the key used with Constants to store and
    // recover the password.
    final String imei = telephonyManager.getDeviceId();
    // without a password the stored one is used
    final String finalPassword = pass == null ? Constants.decrypt(context.getSharedPreferences("driverSharedPreferences", MODE_PRIVATE).getString("hashKey", ""), imei) : pass;
    // The params value is one JSON object built by hand. quote escapes each value, and a null
    // becomes the string "null".
    requestParams.put("params", "{\"user\":" + JSONObject.quote(String.valueOf(user)) + ",\"pass\":" + JSONObject.quote(String.valueOf(finalPassword)) + ",\"imei\":" + JSONObject.quote(String.valueOf(imei)) + ",\"version\":2}");
    // Make an Asyncclient post request with parameters
    client.post("https://api.dispatch.example/driver/api", requestParams, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // An HTTP success still fails unless "error" equals ERROR_SUCCESS. The response is then
        // passed as errorResponse with a null throwable, so showError can map its code.
        if (response.has("error") && response.optInt("error") == Util.ERROR_SUCCESS) {
          // Saved before the handler runs, so a later start can log in with the user alone.
          context.getSharedPreferences("driverSharedPreferences", MODE_PRIVATE).edit().putString("userKey", user)
                  .putString("hashKey", Constants.encrypt(finalPassword, imei)).commit();
          handler.onSuccess(statusCode, headers, response);
        } else {
          handler.onFailure(statusCode, headers, null, response);
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        handler.onFailure(statusCode, headers, throwable, errorResponse);
      }

      // A body that is not a JSON object, such as an error page or an array, is a failure too.
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        handler.onFailure(statusCode, headers, throwable, (JSONObject) null);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        // An array body, whether as failure or success, carries no error object, so the handler
        // gets null and shows the generic message.
        handler.onFailure(statusCode, headers, throwable, (JSONObject) null);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        handler.onFailure(statusCode, headers, null, (JSONObject) null);
      }
    });
  }


  /**
   * Maps known error codes to messages and appends the raw response for unknown codes. A null
   * response or one without "error" gets the generic text. The dialog is null when called from
   * onCreate.
   */
  private void showError(JSONObject errorResponse, AppDialogFragment progressDialog) {
    TextView error = (TextView) findViewById(R.id.error);
    if (errorResponse != null && errorResponse.has("error")) {
        switch (errorResponse.optInt("error")) {
          case Util.ERROR_ACCESS_DENIED: error.setText(R.string.login_wrong_password);break;
          case 700: error.setText(R.string.login_account_in_use);break;
          case 701: error.setText(R.string.login_not_tied);break;
          case 10:error.setText(R.string.login_server_error);break;
          default: error.setText(getString(R.string.unknown_error) +" ("+errorResponse+")");break;
        }
    } else {
      error.setText(getString(R.string.unknown_error));
    }
    if(progressDialog != null) {
      progressDialog.dismissAllowingStateLoss();
    }
  }

  /**
   * Shows a progress dialog first. Both callbacks end by dismissing it.
   */
  public void login(View view) {
    //show progress
    Bundle args = new Bundle();
    args.putInt(AppDialogFragment.PARAM_TYPE, AppDialogFragment.PROGRESS_DIALOG);
    args.putInt(AppDialogFragment.PARAM_TEXT_RES, R.string.wait);
    final AppDialogFragment progressDialog = AppDialogFragment.newInstance(args);
    progressDialog.show(getFragmentManager(), "progress");

    String login = ((EditText) (findViewById(R.id.login))).getText().toString();
    String password = ((EditText) (findViewById(R.id.password))).getText().toString();
    login(login, password, new JsonHttpResponseHandler() {
      // When the server accepted the login
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        // MainActivity gets the whole server answer as a JSON string.
        intent.putExtra("loginResultKey", response.toString());
        startActivity(intent);
        // Allows state loss, as showError does, because the answer can arrive after the activity
        // state was saved.
        progressDialog.dismissAllowingStateLoss();
        // Finishing keeps the back button from returning to the login form.
        finish();
      }

      // When the request failed or the server rejected the login
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        showError(errorResponse, progressDialog);
      }
    }, this);
  }
}
