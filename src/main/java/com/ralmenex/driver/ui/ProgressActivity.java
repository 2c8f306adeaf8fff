/*
 * Start-up screen that decides where the driver goes next. With a saved user it logs in again at
 * once. It then opens MainActivity on success, or LoginActivity with the server's error. Without a
 * saved user it opens LoginActivity after one second. Each path forwards any rejected-order bundle
 * from its own intent and then finishes.
 */
package com.ralmenex.driver.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.ralmenex.driver.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ProgressActivity extends Activity {
  private ProgressBar progressBar;
  // Set only when the login screen is to open after a second; onDestroy removes that task.
  private Handler handler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.progress_activity);
    findViewById(R.id.container).setBackgroundResource(R.drawable.progress_bg);

    progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    // The empty default means no user has logged in successfully yet.
    String user = getSharedPreferences("driverSharedPreferences", MODE_PRIVATE).getString("userKey", "");
    // A null password makes login use the saved one.
    if (!user.equals("")) {
      // log in again with the stored user
      LoginActivity.login(user, null, new JsonHttpResponseHandler() {
        // When the server accepted the login
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
          Intent intent = new Intent(ProgressActivity.this, MainActivity.class);
          intent.putExtra("loginResultKey", response.toString());
          // pass a rejected order on, if any
          if (getIntent().getBundleExtra("com.ralmenex.driver.REJECTED_ORDER") != null) {
            Bundle bundle = getIntent().getBundleExtra("com.ralmenex.driver.REJECTED_ORDER");
            intent.putExtra("com.ralmenex.driver.REJECTED_ORDER", bundle);
          }
          startActivity(intent);
          finish();
        }

        // When the request failed or the server rejected the login
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
          Intent intent = new Intent(ProgressActivity.this, LoginActivity.class);
          // An empty string is sent when there was no error body. LoginActivity cannot parse it
          // and shows no message.
          intent.putExtra("error", errorResponse == null ? "" : errorResponse.toString());
          // pass a rejected order on, if any
          if (getIntent().getBundleExtra("com.ralmenex.driver.REJECTED_ORDER") != null) {
            Bundle bundle = getIntent().getBundleExtra("com.ralmenex.driver.REJECTED_ORDER");
            intent.putExtra("com.ralmenex.driver.REJECTED_ORDER", bundle);
          }
          startActivity(intent);
          finish();
        }
      }, this);
    } else {
      handler = new Handler();
      // The 1000 ms delay keeps the splash visible briefly before the login form opens.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          Intent intent = new Intent(ProgressActivity.this, LoginActivity.class);
          // pass a rejected order on, if any
          if (getIntent().getBundleExtra("com.ralmenex.driver.REJECTED_ORDER") != null) {
            Bundle bundle = getIntent().getBundleExtra("com.ralmenex.driver.REJECTED_ORDER");
            intent.putExtra("com.ralmenex.driver.REJECTED_ORDER", bundle);
          }
          startActivity(intent);
          finish();
        }
      }, 1000);
    }

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (handler != null) {
      // Removing all pending work stops the delayed task from opening LoginActivity after this
      // screen is gone.
      handler.removeCallbacksAndMessages(null);
    }
    findViewById(R.id.container).setBackgroundResource(0);
    // Asks for a collection once the background drawable has been released.
    System.gc();
  }
}
