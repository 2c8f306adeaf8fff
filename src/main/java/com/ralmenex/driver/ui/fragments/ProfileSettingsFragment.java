/*
 * Shows and edits the driver's profile. On view creation it posts get_profile with the session id
 * and fills the text fields, the colour picker, the option check boxes and a three-entry class
 * spinner, then starts loading the photo from image_url. Tapping the photo opens a gallery or
 * camera chooser, and onActivityResult shows the result and sets photoWasChanged. The save button
 * posts update_profile with the form as JSON. If the photo changed, it also writes the shown
 * bitmap to driver_image.png and uploads it. Both save requests share one progress dialog, and the
 * handler that finds it still visible closes the screen.
 */
package com.ralmenex.driver.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralmenex.driver.MainUtils;
import com.ralmenex.driver.R;
import com.ralmenex.driver.ui.MainActivity;
import com.ralmenex.driver.ui.util.MyColorPickerView;
import com.ralmenex.driver.util.Util;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSettingsFragment extends Fragment {
	/**
	 * This file in the app's private files directory holds the last known photo. onCreateView
	 * shows it at once, and loadImageCached and uploadAndSavePhoto overwrite it. onCreateView
	 * spells the same name as a literal, so both must change together.
	 */
	public static final String DRIVER_IMAGE_FILE_NAME = "driver_image.png";
	public static final String CLIENT_IMAGE_FILE_NAME = "client_image.png";

	private MyColorPickerView	color;
	private View				rootView;
	private Activity			activity;
	/**
	 * Only a successful pick result sets this flag, and nothing here clears it. Later saves on the
	 * same instance therefore upload the photo again.
	 */
	private boolean				photoWasChanged;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.activity = getActivity();
		rootView = inflater.inflate(R.layout.profile_settings_fragment, container, false);
		ImageView imageView = (ImageView) rootView.findViewById(R.id.image_driver);
		//получение размеров изображения
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the icon's dimensions are decoded, without allocating pixels. Its outHeight then
		// fixes the image view's height, so any photo shown later takes the default icon's height.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.ic_new_order_profile, options);
		//задание высоты
		imageView.setLayoutParams(
								new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, options.outHeight));
		//загрузка иконки водителя
		File image = new File(activity.getFilesDir(), "driver_image.png");
		// A saved photo appears without waiting for the network. loadImageCached replaces it once
		// the download finishes.
		if (image.exists()) {
			imageView.setImageBitmap(BitmapFactory.decodeFile(image.getAbsolutePath()));
		} else {
			imageView.setImageResource(R.drawable.ic_new_order_profile);
		}

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				Intent gallery = new Intent(Intent.ACTION_PICK);
				gallery.setType("image/*");

				Intent chooser = new Intent(Intent.ACTION_CHOOSER);

				chooser.putExtra(Intent.EXTRA_INTENT, gallery);
				// Gallery picking is the chooser's main intent and the camera is offered as an
				// extra entry. Either answer arrives in onActivityResult with request code 1.
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
				startActivityForResult(chooser, 1);
			}
		});
		TextView saveProfileTv = (TextView) rootView.findViewById(R.id.settings_save);
		saveProfileTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSettings();
			}

		});
		color = (MyColorPickerView) rootView.findViewById(R.id.settings_color);
		// This call must come after rootView and color are set, because its response handler looks
		// up views through rootView.
		getSettings();

		return rootView;
	}

	@Override 
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Request code 1 is the one the photo chooser was started with.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				photoWasChanged = true;
				Uri selectedImageURI = data.getData();
				final ImageView imageViewIcon = (ImageView) rootView.findViewById(R.id.image_driver);
				// The camera entry answers with no URI but with the picture itself, a small bitmap in
				// the "data" extra.
				if (selectedImageURI == null) {
					imageViewIcon.setImageBitmap((Bitmap) data.getParcelableExtra("data"));
					return;
				}

				InputStream stream = null;
				try {
					stream = activity.getContentResolver().openInputStream(selectedImageURI);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// This first pass reads only the bounds and consumes the stream. That is why a
				// second stream is opened below for the real decode.
				BitmapFactory.decodeStream(stream, null, options);
				// For a 1024x768 picture the shorter side is 768, so the sample size is 768 / 128
				// = 6. The decoded image then ends up near 128 pixels on its shorter side.
				options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight);
				options.inJustDecodeBounds = false;
				try {

					InputStream secondStream = activity.getContentResolver().openInputStream(selectedImageURI);
					Bitmap image = BitmapFactory.decodeStream(secondStream, null, options);
					// Both streams are closed once read.
					secondStream.close();
					if (stream != null) {
						stream.close();
					}
					imageViewIcon.setImageBitmap(image);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Divides the shorter side by 128 using integer division. A 100x300 picture gives 0, and the
	 * decoder treats values below 1 as full size. A square picture uses its width, which equals
	 * its height.
	 */
	public int calculateInSampleSize(int width, int height) {
		long smallest;
		if (width > height) {
			smallest = height;
		} else {
			smallest = width;
		}
		return (int) smallest / 128;
	}

	/**
	 * Shows a progress dialog and posts get_profile with the session id. The dialog is dismissed
	 * on every success or failure. Success fills the form only when the server reports success.
	 * Failure shows a toast chosen by whether the device has connectivity.
	 */
	private void getSettings() {
		Bundle data = new Bundle();
		data.putInt(AppDialogFragment.PARAM_TYPE, AppDialogFragment.PROGRESS_DIALOG);
		data.putInt(AppDialogFragment.PARAM_TEXT_RES, R.string.wait);
		final AppDialogFragment progressDialog = AppDialogFragment.newInstance(data);
		progressDialog.show(getFragmentManager(), "progress");

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("svc", "get_profile");
		params.put("sid",((MainActivity)activity).getSid());
		client.post("https://sdk.driver-api.example/sdk/driver", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// The server signals its result in an "error" field. A missing field or any other
				// code leaves the form as inflated, while the dialog is still dismissed below.
				if (response.has("error") && response.optInt("error") == Util.ERROR_SUCCESS) {
					((EditText) rootView.findViewById(R.id.name)).setText(getFormattedValue(response,
							"name"));
					((EditText) rootView.findViewById(R.id.phone_number)).setText(getFormattedValue(response,
							"phone"));
					((EditText) rootView.findViewById(R.id.car_mark)).setText(getFormattedValue(response,
							"car_mark"));
					((EditText) rootView.findViewById(R.id.car_model)).setText(getFormattedValue(response,
							"car_model"));
					((EditText) rootView.findViewById(R.id.gos_number)).setText(getFormattedValue(response,
							"car_num"));

					String carColor = getFormattedValue(response, "car_color");

					// The colour arrives as the "#RRGGBB" text that saveSettings sends, for
					// example "#3366CC". Text that Color.parseColor rejects is ignored, and the
					// picker keeps its current colour.
					if (!carColor.equals("")) {
							try {
								((MyColorPickerView) rootView.findViewById(R.id.settings_color))
										.setColor(Color.parseColor(carColor));
							} catch (IllegalArgumentException exception) {}
					}
					// Without a props object, every check box keeps its inflated state.
					JSONObject props = response.optJSONObject("props");
					if (props != null) {
						((CheckBox) rootView.findViewById(R.id.settings_air_cond)).setChecked(props
								.optBoolean("airConditioner"));
						((CheckBox) rootView.findViewById(R.id.settings_smoke)).setChecked(props
								.optBoolean("smoke"));

						((CheckBox) rootView.findViewById(R.id.settings_baggage)).setChecked(props
								.optBoolean("baggage"));

						((CheckBox) rootView.findViewById(R.id.settings_animals)).setChecked(props
								.optBoolean("animals"));
						((CheckBox) rootView.findViewById(R.id.settings_child_seat)).setChecked(props
								.optBoolean("childSit"));
					}
					// A missing or null image_url becomes "", and loadImageCached skips the
					// download for "".
					loadImageCached(getFormattedValue(response, "image_url"));
					Spinner amount = (Spinner) rootView.findViewById(R.id.amount_class);
					amount.setAdapter(new AmountAdapter(activity));
					try {
						// The server's class is 1-based while spinner positions are 0-based, so
						// "2" selects position 1 ($$). Empty or non-numeric text throws
						// NumberFormatException and leaves the spinner at position 0.
						int amountValue = Integer.valueOf(getFormattedValue(response, "car_class"));
						amount.setSelection(amountValue - 1);
					} catch (NumberFormatException exception) {}
				}
				progressDialog.dismiss();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				progressDialog.dismiss();
				// The fragment may be detached by the time the request fails. getActivity() then
				// returns null and no toast is shown.
				Activity activity = getActivity();
				if (activity != null) {
					if (MainUtils.haveInternet(activity)) {
						Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(activity, R.string.error_internet_connection, Toast.LENGTH_LONG)
								.show();
					}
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
	 * The array of three null strings exists only to give the spinner three positions. Every row
	 * is built from its position alone: a price symbol column 40sp wide followed by the class
	 * name. saveSettings sends the selected position plus one as car_class.
	 */
	private static class AmountAdapter extends ArrayAdapter<String>{
		private Context mContext;
		public AmountAdapter(Context context) {
			super(context, android.R.layout.simple_spinner_dropdown_item, new String[3]);
			mContext = context;
		}
		@Override
		public View getView(int position, View convertView,ViewGroup parent){
			LinearLayout res = new LinearLayout(mContext);
			res.setOrientation(LinearLayout.HORIZONTAL);
			TextView first = new TextView(mContext);
			first.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40,  mContext.getResources().getDisplayMetrics()));
			TextView second = new TextView(mContext);
			first.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			second.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			if(position == 0){
				first.setText("$");
				second.setText(R.string.profile_ecomony);
			}else if(position == 1){
				first.setText("$$");
				second.setText(R.string.profile_business);
			}else{
				first.setText("$$$");
				second.setText(R.string.profile_prestige);
			}
			res.addView(first);
			res.addView(second);
			return res;
		}
		@Override 
		public View getDropDownView(int position, View convertView, ViewGroup parent){
			// The open drop-down shows the same two-column rows as the closed spinner.
			return getView(position, convertView, parent);
		}
	}
	
	/**
	 * Getting string from JSONObject
	 */
	private static String getFormattedValue(JSONObject response, String property) {
		// optString yields "" for a missing key and the text "null" for a JSON null, and both are
		// turned into "". For example, {"name": null} gives "".
		return !(response.optString(property) == null || response.optString(property).equals("null")) ? response
				.optString(property) : "";
	}

	/**
	 * Downloads the photo on a new thread. A decoded bitmap is posted to the image view and also
	 * written over driver_image.png, so the next onCreateView shows it from disk. Network or
	 * decode errors are only printed, and the view keeps what it had.
	 */
	public void loadImageCached(final String url) {
		if (!"".equals(url)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
						connection.setUseCaches(true);
						// A max-age of 0 forbids serving a stored copy without checking with the
						// server, so a photo replaced at the same URL is fetched again.
						connection.addRequestProperty("Cache-Control", "max-age=0");
						InputStream inputStream = connection.getInputStream();

						final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

						if (bitmap != null) {
							// Views may only be changed on the UI thread, so the bitmap is handed
							// over there. Writing the file stays on this worker thread.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									
										ImageView imageView = (ImageView) rootView
												.findViewById(R.id.image_driver);

										imageView.setImageBitmap(bitmap);
																										
								}
							});
							File file = new File(activity.getFilesDir(), DRIVER_IMAGE_FILE_NAME);
							FileOutputStream outStream = new FileOutputStream(file);
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
							outStream.close();
						}
						inputStream.close();
						connection.disconnect();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * The preferences below are committed before the server answers. The local copies of name,
	 * phone and car therefore change even if update_profile fails.
	 */
	public void saveSettings() {
		try {
			Bundle data = new Bundle();
			data.putInt(AppDialogFragment.PARAM_TYPE, AppDialogFragment.PROGRESS_DIALOG);
			data.putInt(AppDialogFragment.PARAM_TEXT_RES, R.string.wait);
			final AppDialogFragment progressDialog = AppDialogFragment.newInstance(data);
			progressDialog.show(getFragmentManager(), "progress");

			// The photo upload and update_profile run at the same time and share progressDialog.
			// Whichever of them finishes first decides when the screen closes.
			if (photoWasChanged) {
				uploadAndSavePhoto(progressDialog);
			}

			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("svc", "update_profile");
			params.put("sid",((MainActivity)activity).getSid());

			JSONObject jSend = new JSONObject();
			SharedPreferences myPrefs = activity.getSharedPreferences("driverSettingsPreferences", Context.MODE_PRIVATE);
			jSend.put("name", ((EditText) rootView.findViewById(R.id.name)).getText().toString());
			jSend.put("phone", ((EditText) rootView.findViewById(R.id.phone_number)).getText().toString());

			jSend.put("car_mark", ((EditText) rootView.findViewById(R.id.car_mark)).getText().toString());
			jSend.put("car_model", ((EditText) rootView.findViewById(R.id.car_model)).getText().toString());
			jSend.put("car_num", ((EditText) rootView.findViewById(R.id.gos_number)).getText().toString());
			SharedPreferences.Editor editor = myPrefs.edit();
			// commit writes to disk synchronously. driverCarKey joins mark and model with a space,
			// so a mark "A" and a model "B" are stored as "A B".
			editor.putString("number_updated", ((EditText) rootView.findViewById(R.id.gos_number)).getText().toString()).putString("driverCarKey", ((EditText) rootView.findViewById(R.id.car_mark)).getText().toString() + " "
					+ ((EditText) rootView.findViewById(R.id.car_model)).getText().toString())
					.putString("driverCarNumberKey", ((EditText) rootView.findViewById(R.id.gos_number)).getText().toString())
					.putString("driverNameKey", ((EditText) rootView.findViewById(R.id.name)).getText().toString()).putString("driverPhoneKey", ((EditText) rootView.findViewById(R.id.phone_number)).getText().toString())
					.commit();
			int color = ((MyColorPickerView) rootView.findViewById(R.id.settings_color)).getColor();
			// Masking drops the alpha byte so that exactly six hex digits are printed. For
			// example, 0xFF3366CC becomes 0x3366CC and then "#3366CC", which getSettings reads
			// back as an opaque colour.
			color = color & 0xFFFFFF;
			String carColor = String.format("#%06X", color);
			jSend.put("car_color", carColor);
			// Spinner positions 0 to 2 are sent as classes 1 to 3, the inverse of the mapping in
			// getSettings.
			jSend.put("car_class", ((Spinner) rootView.findViewById(R.id.amount_class))
					.getSelectedItemPosition() + 1);

			JSONObject props = new JSONObject();
			props.put("smoke", ((CheckBox) rootView.findViewById(R.id.settings_smoke)).isChecked());
			props.put("childSit", ((CheckBox) rootView.findViewById(R.id.settings_child_seat)).isChecked());
			props.put("animals", ((CheckBox) rootView.findViewById(R.id.settings_animals)).isChecked());
			props.put("baggage", ((CheckBox) rootView.findViewById(R.id.settings_baggage)).isChecked());
			props.put("airConditioner", ((CheckBox) rootView.findViewById(R.id.settings_air_cond)).isChecked());
			jSend.put("props", props);
			params.put("params", jSend.toString());
			client.post("https://sdk.driver-api.example/sdk/driver", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (response.has("error") && response.optInt("error") == Util.ERROR_SUCCESS) {
						// If the photo upload already dismissed the dialog and went back, this
						// check stops the screen from being closed twice.
						if (progressDialog.isVisible()) {
							progressDialog.dismiss();
							((MainActivity) activity).back(null);
						}
					} else {
						((TextView) rootView.findViewById(R.id.error)).setText(getString(R.string.unknown_error));
						progressDialog.dismiss();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable,
						JSONObject errorResponse) {
					((TextView) rootView.findViewById(R.id.error)).setText(getString(R.string.unknown_error));
					progressDialog.dismiss();
				}

				// A body that is not a JSON object, such as an error page, fails the same way.
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					onFailure(statusCode, headers, throwable, (JSONObject) null);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the bitmap now shown to driver_image.png, then posts that file as the "file" part,
	 * with svc and sid in the query string. It expects the view to hold a BitmapDrawable, as
	 * setImageBitmap in onActivityResult leaves it.
	 */
	public void uploadAndSavePhoto(final AppDialogFragment progressDialog) {
		File file = new File(activity.getFilesDir(), DRIVER_IMAGE_FILE_NAME);
		FileOutputStream fos = null;
		ImageView imageView = (ImageView) rootView.findViewById(R.id.image_driver);
		BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
		Bitmap bitmap = drawable.getBitmap();
		try {
			fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		try {
			params.put("file", file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		client.post("https://sdk.driver-api.example/sdk/driver" + "?" + "svc=update_driver_image&sid=" + ((MainActivity) activity).getSid(), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (progressDialog.isVisible()) {
					progressDialog.dismiss();
					((MainActivity) activity).back(null);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				// A failed upload ends the same way as a successful one: the screen closes and no
				// error is shown.
				if (progressDialog.isVisible()) {
					progressDialog.dismiss();
					((MainActivity) activity).back(null);
				}
			}
		});
	}

}
