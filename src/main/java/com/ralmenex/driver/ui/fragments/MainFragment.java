/*
 * Shows a map with driver, client and destination markers above a panel with the driver's profile
 * or the selected order, plus two action buttons. Two preference values drive both the panel and
 * the buttons. The first is the stateKey number and the second is selectedOrderId, where an empty
 * string means no order; they are read in onResume and again when a local broadcast arrives.
 * updateImages redraws the panel from them, and each button tap maps the current state to a status
 * request through MainActivity or to a start_trip or reject_trip POST. Camera changes clamp the
 * zoom and can pin off-screen markers to the visible edge. Profile images come from cached files
 * or are fetched on a background thread and written to those files.
 */
package com.ralmenex.driver.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralmenex.driver.MainUtils;
import com.ralmenex.driver.R;
import com.ralmenex.driver.ui.MainActivity;
import com.ralmenex.driver.util.Util;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Both callbacks belong to this fragment: onMapReady arrives through getMapAsync in onCreateView,
 * and onCameraChange is registered inside onMapReady.
 */
public class MainFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnCameraChangeListener {
	/**
	 * onCameraChange animates back to this zoom when exceeded, and fitting an order's points caps
	 * the camera one level lower, at 17.
	 */
	private static final int MAX_ZOOM_LEVEL = 18;
	private GoogleMap mMap;
	/**
	 * True while the selectedOrderId preference is non-empty; it picks which panel content and
	 * which button actions apply, and is set in onResume, rechecked on order_rejected and cleared
	 * after a successful reject.
	 */
	private boolean isOrderSelected;
	/**
	 * Copy of the stateKey preference, defaulting to 1; updateState writes both, and onResume and
	 * status_updated reread it.
	 */
	private int mState;
	// map stuff
	private Marker driverMarker;
	/**
	 * Both are null until an order is drawn in onMapReady, and destinationMarker also stays null
	 * when the order has no usable destination.
	 */
	private Marker clientMarker;
	private Marker destinationMarker;
	/**
	 * The true points are kept apart from the markers because onCameraChange may move a marker to
	 * the screen edge; these values restore it and give the targets for camera moves.
	 */
	private LatLng clientLatLng;
	private LatLng destinationLatLng;
	private TextView mTextViewFree;
	private TextView mTextViewBusy;
	private ImageView mImageViewTop;
	private SharedPreferences mPreferences;
	/**
	 * Last stored driver point; updateDriverLocation replaces it from lastLatKey and lastLonKey.
	 */
	private LatLng driverLatLng;
	private MapView mapView;
	private TileOverlay webGis;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.free_busy_fragment_with_map, container, false);

		// top LL
		LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.main_image_info_ll);
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The info block takes a quarter of the screen height, e.g. 1920 px tall gives 480 px.
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dm.heightPixels / 4));

		// bottom LL stuff
		mapView = (MapView) rootView.findViewById(R.id.map);
		// MapView needs its lifecycle forwarded by hand: onCreate here, then onResume, onPause and
		// onDestroy in the matching fragment methods.
		mapView.onCreate(savedInstanceState);

		mTextViewFree = (TextView) rootView.findViewById(R.id.free);
		mTextViewFree.setOnClickListener(mFreeListener);
		mTextViewBusy = (TextView) rootView.findViewById(R.id.busy);
		mTextViewBusy.setOnClickListener(mBusyListener);
		mImageViewTop = (ImageView) rootView.findViewById(R.id.free_busy_top_image);
		// Square image whose side is the same quarter height, 480 by 480 in the example above.
		mImageViewTop.setLayoutParams(new LinearLayout.LayoutParams(dm.heightPixels / 4, dm.heightPixels / 4));
		// This file holds state, selected order and last location; the driver profile is read from
		// driverSettingsPreferences instead.
		mPreferences = getActivity().getSharedPreferences("driverSharedPreferences", Context.MODE_PRIVATE);

		// mMap stays null until onMapReady runs, so the map listeners below depend on that
		// callback having arrived.
		mapView.getMapAsync(this);

		return rootView;
	}

	/**
	 * Without an order the panel shows the driver: state 1 highlights the left button, state 4
	 * turns it into the taximeter label and blanks the right one, and any other state highlights
	 * the right one. With an order, states 0 and 1 offer going to the order, 2 and 3 show the next
	 * trip step, and 4 the taximeter; other states leave both buttons as they were. The helpers
	 * use getView, so the view must already exist.
	 */
	public void updateImages(int state) {
		if (!isOrderSelected) {
			setDriverImage();
			setDriverInfo();
			switch (state) {
				case 1:
					mTextViewFree.setText(R.string.status_free_small);
					mTextViewFree.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_checker_new, 0, 0);
					mTextViewBusy.setText(R.string.status_busy_small);
					mTextViewBusy.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_driver_gray_new, 0, 0);
					break;
				case 4:
					mTextViewFree.setText(R.string.free_busy_to_taximeter);
					mTextViewFree.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_taxi_new, 0, 0);
					mTextViewBusy.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_driver_gray_new, 0, 0);
					mTextViewBusy.setText("");
					break;
				default:
					mTextViewFree.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_checker_gray_new, 0, 0);
					mTextViewBusy.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_driver_red_new, 0, 0);
					mTextViewFree.setText(R.string.status_free_small);
					mTextViewBusy.setText(R.string.status_busy_small);
					break;
			}
		} else {
			setClientInfo();
			setClientImage();
			switch (state) {
				case 0:
				case 1:
					mTextViewFree.setText(R.string.free_busy_go_to_order);
					mTextViewFree.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_checker_new, 0, 0);
					mTextViewBusy.setText(R.string.free_busy_cancel);
					mTextViewBusy.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_driver_red_new, 0, 0);
					break;
				case 2:
					mTextViewFree.setText(R.string.free_busy_arrived_small);
					mTextViewBusy.setText(R.string.free_busy_cancel);
					mTextViewFree.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_taxi_new, 0, 0);
					mTextViewBusy.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_driver_red_new, 0, 0);
					break;
				case 3:
					mTextViewFree.setText(R.string.free_busy_go);
					mTextViewBusy.setText(R.string.free_busy_cancel);
					mTextViewFree.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_taxi_new, 0, 0);
					mTextViewBusy.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_driver_red_new, 0, 0);
					break;
				case 4:
					mTextViewFree.setText(R.string.free_busy_to_taximeter);
					mTextViewFree.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_taxi_new, 0, 0);
					mTextViewBusy.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_driver_gray_new, 0, 0);
					mTextViewBusy.setText("");
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Fills the panel from the selected order's preferences; the phone row opens the dialer and
	 * the from and to rows move the camera.
	 */
	private void setClientInfo() {
		((TextView) getView().findViewById(R.id.client_driver_name)).setText(R.string.order_info_client);
		((TextView) getView().findViewById(R.id.name)).setText(mPreferences.getString("selectedOrderName", ""));
		((TextView) getView().findViewById(R.id.client_driver_number)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_phone_button, 0, 0, 0);
		getView().findViewById(R.id.ll_main_number).setOnClickListener(mPhoneListener);
		((TextView) getView().findViewById(R.id.phone)).setText(mPreferences.getString("selectedOrderPhone", ""));
		TextView fromTv = (TextView) getView().findViewById(R.id.from_with_button);
		fromTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.location_button, 0, 0, 0);
		fromTv.setText(R.string.order_info_from);
		getView().findViewById(R.id.ll_main_from).setOnClickListener(fromToLocationListener);
		fromTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location_button, 0, 0, 0);
		((TextView) getView().findViewById(R.id.from)).setText(mPreferences.getString("selectedOrderFrom", ""));
		TextView toTv = (TextView) getView().findViewById(R.id.to_with_button);
		String locationTo = mPreferences.getString("selectedOrderTo", "");
		// An empty destination, or the literal string "null", blanks the whole destination row.
		if (locationTo.equals("") || locationTo.equals("null")) {
			toTv.setText("");
			toTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			((TextView) getView().findViewById(R.id.to)).setText("");
		} else {
			toTv.setText(R.string.order_info_to);
			getView().findViewById(R.id.ll_main_to).setOnClickListener(fromToLocationListener);
			toTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location_button, 0, 0, 0);
			((TextView) getView().findViewById(R.id.to)).setText(mPreferences.getString("selectedOrderTo", ""));
		}
	}

	/**
	 * Clears the icons and click listeners set by setClientInfo, so the same rows become plain
	 * read-only profile fields.
	 */
	private void setDriverInfo() {
		SharedPreferences driverInfo = getActivity().getSharedPreferences("driverSettingsPreferences", Context.MODE_PRIVATE);
		((TextView) getView().findViewById(R.id.client_driver_name)).setText(getString(R.string.profile_name) + ": ");
		((TextView) getView().findViewById(R.id.name)).setText(driverInfo.getString("driverNameKey", ""));
		TextView number = (TextView) getView().findViewById(R.id.client_driver_number);
		number.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		getView().findViewById(R.id.ll_main_number).setOnClickListener(null);
		((TextView) getView().findViewById(R.id.phone)).setText(driverInfo.getString("driverPhoneKey", ""));
		TextView fromTv = (TextView) getView().findViewById(R.id.from_with_button);
		fromTv.setText(getString(R.string.profile_car) + ": ");
		getView().findViewById(R.id.ll_main_from).setOnClickListener(null);
		fromTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		((TextView) getView().findViewById(R.id.from)).setText(driverInfo.getString("driverCarKey", ""));
		TextView toTv = (TextView) getView().findViewById(R.id.to_with_button);
		toTv.setText(getString(R.string.profile_car_number) + ": ");
		getView().findViewById(R.id.ll_main_to).setOnClickListener(null);
		toTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		((TextView) getView().findViewById(R.id.to)).setText(driverInfo.getString("driverCarNumberKey", ""));
	}

	/**
	 * A cached file wins; otherwise a placeholder is shown while loadAndSetImage fetches the URL
	 * and writes the file, so the next call finds it.
	 */
	private void setDriverImage() {
		File file = new File(getActivity().getFilesDir(), "driver_image.png");
		ImageView driverImage = (ImageView) getView().findViewById(R.id.free_busy_top_image);
		if (file.exists()) {
			driverImage.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
		} else {
			driverImage.setImageResource(R.drawable.ic_new_order_profile);
			loadAndSetImage(getActivity().getSharedPreferences("driverSettingsPreferences", Context.MODE_PRIVATE).getString("driverImageURLKey", ""), false);
		}
	}

	/**
	 * Same flow for the order's image; rejectTrip deletes this file so the next order fetches its
	 * own.
	 */
	private void setClientImage() {
		File file = new File(getActivity().getFilesDir(), "client_image.png");
		ImageView clientImage = (ImageView) getView().findViewById(R.id.free_busy_top_image);
		if (file.exists()) {
			clientImage.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
		} else {
			clientImage.setImageResource(R.drawable.ic_new_order_profile);
			loadAndSetImage(mPreferences.getString("selectedOrderImageURL", ""), true);
		}
	}

	/**
	 * getActivity returns null once the fragment is detached, so the request is dropped in that
	 * case.
	 */
	private void updateStatusOnServer(int status, String orderId) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
			activity.updateStatusOnServer(status, orderId);
	}

	/**
	 * commit writes the value before returning, so code that reads stateKey right after sees the
	 * new state.
	 */
	private void updateState(int state) {
		mState = state;
		mPreferences.edit().putInt("stateKey", state).commit();
	}

	// ------------------------------ MAP -----------------------------------------


	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Initializes the maps library so the BitmapDescriptorFactory icons below can be built.
		// The driver marker starts at the stored point, or at 0,0 if none is stored.
		mMap = googleMap;
		MapsInitializer.initialize(getActivity());

		driverLatLng = new LatLng(mPreferences.getFloat("lastLatKey", 0), mPreferences.getFloat("lastLonKey", 0));
		// Anchor 0.5, 1 puts the bottom centre of the icon on the point.
		driverMarker = mMap.addMarker(new MarkerOptions().position(driverLatLng).title("Driver").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_driver_marker))
				.anchor(0.5f, 1));
		// Driver and client taps centre on the stored true point, not the possibly pinned marker
		// position, and return true to consume the event. Other markers, such as the untitled
		// destination, return false and get the default handling.
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				boolean res = true;
				if ("Driver".equals(marker.getTitle()))
					mMap.animateCamera(CameraUpdateFactory.newLatLng(driverLatLng));
				else if ("Client".equals(marker.getTitle()))
					mMap.animateCamera(CameraUpdateFactory.newLatLng(clientLatLng));
				else
					res = false;
				return res;
			}
		});
		setMapType();
		mMap.setOnCameraChangeListener(this);
		// A non-empty order id means an order is selected, so the camera fits driver, client and,
		// if present, destination.
		if (!"".equals(mPreferences.getString("selectedOrderId", ""))) {
			float latFrom = mPreferences.getFloat("selectedOrderLatFrom", 0);
			float lonFrom = mPreferences.getFloat("selectedOrderLonFrom", 0);
			float latTo = mPreferences.getFloat("selectedOrderLatTo", 0);
			float lonTo = mPreferences.getFloat("selectedOrderLonTo", 0);
			clientLatLng = new LatLng(latFrom, lonFrom);
			clientMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(latFrom, lonFrom)).icon(BitmapDescriptorFactory.fromResource(R.drawable.client_marker))
					.title("Client").anchor(0.5f, 1));
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(driverLatLng).include(clientLatLng);

			// The destination is used only when neither coordinate is 0 or 200; otherwise no
			// marker is added and the bounds hold two points.
			if (latTo != 0 && lonTo != 0 && latTo != 200 && lonTo != 200) {
				destinationLatLng = new LatLng(latTo, lonTo);
				destinationMarker = mMap.addMarker(new MarkerOptions().position(destinationLatLng));
				builder.include(destinationLatLng);
			}

			// 20 px padding keeps markers off the very edge.
			final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 20);

			// newLatLngBounds throws IllegalStateException before the map has been laid out. The
			// fallback animates once loading finishes, without the zoom cap.
			try {
				mMap.moveCamera(cameraUpdate);
				// Close points would fit at a very high zoom, e.g. 21; that is cut to 17, one
				// below the clamp in onCameraChange.
				if (mMap.getCameraPosition().zoom > MAX_ZOOM_LEVEL - 1) {
					mMap.moveCamera(CameraUpdateFactory.zoomTo(MAX_ZOOM_LEVEL - 1));
				}
			} catch (IllegalStateException e) {
				mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
					@Override
					public void onMapLoaded() {
						mMap.animateCamera(cameraUpdate);
					}
				});
			}
		} else {
			// Without an order the camera shows the driver; with one it keeps the fit above.
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(driverLatLng, 14));
		}
	}

	/**
	 * Type 0 or 1 hides the base map and adds a URL tile overlay, type 2 shows the normal map, and
	 * any other value leaves the map as it is. Each call adds a new overlay.
	 */
	public void setMapType() {
		int type = getActivity().getSharedPreferences("driverSharedPreferences", Context.MODE_PRIVATE)
				.getInt("selected_map_type", 0);
		switch (type) {
			case 0:
				mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
				TileProvider tileProvider = new UrlTileProvider(256, 256) {
					@Override
					public synchronized URL getTileUrl(int x, int y, int zoom) {
						// Tile zoom runs the other way from map zoom: map zoom 15 asks for tile
						// zoom 2, and zoom 17 for 0.
						int tileZoom = 17 - zoom;
						String s = String.format(Locale.US, "http://map-tiles.example/map_gmaps/%d_%d_%d.png", x, y, tileZoom);

						URL url = null;
						try {
							url = new URL(s);
						} catch (MalformedURLException e) {
							// The URL comes from a fixed pattern filled with integers, so a
							// malformed one is raised as an error instead of yielding a missing
							// tile.
							throw new AssertionError(e);
						}
						return url;
					}
				};
				mMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
				break;
			case 1:
				mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
				tileProvider = new UrlTileProvider(256, 256) {
					@Override
					public synchronized URL getTileUrl(int x, int y, int zoom) {
						// This provider passes the map zoom through unchanged.
						String s = String.format(Locale.US, "http://tile1.maps.2gis.com/tiles?x=%d&y=%d&z=%d&v=1", x, y, zoom);

						URL url = null;
						try {
							url = new URL(s);
						} catch (MalformedURLException e) {
							throw new AssertionError(e);
						}
						return url;
					}
				};
				mMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
				break;
			case 2:
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			default:
				break;
		}
	}

	/**
	 * Runs on every camera move. Zoom above 18, e.g. 18.5, is animated back to 18, which fires
	 * this again. When settingsMarkersInBounds is on (default true), each marker whose true point
	 * is outside the view is pinned to the edge, and one back inside returns to its true point.
	 */
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		if (cameraPosition.zoom > MAX_ZOOM_LEVEL && mMap != null) {
			mMap.animateCamera(CameraUpdateFactory.zoomTo(MAX_ZOOM_LEVEL));
		}
		if (mPreferences.getBoolean("settingsMarkersInBounds", true)) {
			LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
			if (!bounds.contains(driverLatLng)) {
				keepMarkerInBounds(driverMarker, driverLatLng, bounds);
			} else if (driverMarker.getPosition() != driverLatLng) {
				driverMarker.setPosition(driverLatLng);
			}
			if (clientMarker != null) {
				if (!bounds.contains(clientLatLng)) {
					keepMarkerInBounds(clientMarker, clientLatLng, bounds);
				} else if (clientMarker.getPosition() != clientLatLng) {
					clientMarker.setPosition(clientLatLng);
				}
			}
			if (destinationMarker != null) {
				if (!bounds.contains(destinationLatLng)) {
					keepMarkerInBounds(destinationMarker, destinationLatLng, bounds);
				} else if (destinationMarker.getPosition() != destinationLatLng) {
					destinationMarker.setPosition(destinationLatLng);
				}
			}
		}
	}

	/**
	 * Moves the marker to where the line from the view's centre to the true point crosses the
	 * view's edge. The slope is compared with the pixel aspect ratio to pick which edge comes
	 * first. Example: a 1080 by 1920 view gives ratio 0.5625; centre (50, 30), point (52, 40)
	 * gives 10/2 = 5 > 0.5625, so the east edge is hit; with east longitude 31, latitude = 50 + 1
	 * * 2 / 10 = 50.2.
	 */
	private void keepMarkerInBounds(Marker marker, LatLng originalPoint, LatLngBounds bounds) {
		double ratio = (double) mapView.getWidth() / mapView.getHeight();
		double y1 = bounds.getCenter().latitude;
		double x1 = bounds.getCenter().longitude;
		double y2 = originalPoint.latitude;
		double x2 = originalPoint.longitude;
		if (Math.abs(x2 - x1) / Math.abs(y2 - y1) > ratio) {
			double x3 = (x2 - x1) > 0 ? bounds.northeast.longitude : bounds.southwest.longitude;
			double y3 = y1 + (x3 - x1) * (y2 - y1) / (x2 - x1);
			marker.setPosition(new LatLng(y3, x3));
		} else {
			double y3 = (y2 - y1) > 0 ? bounds.northeast.latitude : bounds.southwest.latitude;
			double x3 = x1 + (y3 - y1) * (x2 - x1) / (y2 - y1);
			marker.setPosition(new LatLng(y3, x3));
		}
	}

	@Override
	public void onPause() {
		// Broadcasts sent while paused are not received; onResume rereads the stored state to
		// catch up.
		mapView.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		// The location button recentres on the stored driver point, not the marker, which may be
		// pinned.
		ImageButton locationButton = (ImageButton) getView().findViewById(R.id.location_button);
		locationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMap.animateCamera(CameraUpdateFactory.newLatLng(driverLatLng));
			}
		});

		// State defaults to 1 when none has been stored.
		mState = mPreferences.getInt("stateKey", 1);
		isOrderSelected = !"".equals(mPreferences.getString("selectedOrderId", ""));
		updateImages(mState);
		// The menu button lives in the activity's layout and is reset on every resume.
		ImageView mainMenuButton = (ImageView) getActivity().findViewById(R.id.menu_button);
		mainMenuButton.setImageResource(R.drawable.ic_menu);
		mainMenuButton.setClickable(true);
		// One receiver serves all four actions; unregisterReceiver in onPause removes every
		// registration at once.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("location_updated"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("profile_updated"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("status_updated"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("order_rejected"));
	}

	private void updateDriverLocation() {
		// A position pushed before the map is ready has no marker to move; onMapReady reads the
		// stored point itself.
		if (driverMarker == null)
			return;
		// The marker follows the new point only while it sits exactly on the old one. If it is
		// pinned to the edge, only the stored point changes, and the next camera change places the
		// marker.
		if (driverMarker.getPosition().latitude == driverLatLng.latitude && driverMarker.getPosition().longitude == driverLatLng.longitude) {
			driverLatLng = new LatLng(mPreferences.getFloat("lastLatKey", 0), mPreferences.getFloat("lastLonKey", 0));
			driverMarker.setPosition(driverLatLng);
		} else
			driverLatLng = new LatLng(mPreferences.getFloat("lastLatKey", 0), mPreferences.getFloat("lastLonKey", 0));
	}

	@Override
	public void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}

	// ------------------ +ORDER INFO -------------------------------------

	private View.OnClickListener fromToLocationListener = new View.OnClickListener() {

		// Only rows given this listener in setClientInfo reach it; the destination row is given it
		// only when the order has a destination.
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.ll_main_from:
					mMap.animateCamera(CameraUpdateFactory.newLatLng(clientLatLng));
					break;
				case R.id.ll_main_to:
					mMap.animateCamera(CameraUpdateFactory.newLatLng(destinationLatLng));
					break;
			}
		}
	};

	private View.OnClickListener mPhoneListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// ACTION_DIAL opens the dialer without placing the call; the stored number gets a plus
			// sign, so "123" becomes "tel:+123".
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:+" + mPreferences.getString("selectedOrderPhone", "")));
			startActivity(intent);
		}
	};

	// ---------------------- +BROADCAST RECEIVER ------------------------------

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// profile_updated without an order redraws only the driver panel. order_rejected acts only
		// when an order was selected and its id is now empty: in states 0 and 1 it redraws, and
		// otherwise it asks the server for status 1.
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				case "location_updated":
					updateDriverLocation();
					break;
				case "profile_updated":
					if (!isOrderSelected) {
						setDriverImage();
						setDriverInfo();
						break;
					}
					// with an order selected, falls through and refreshes the state
				case "status_updated":
					mState = mPreferences.getInt("stateKey", 1);
					updateImages(mState);
					break;
				case "order_rejected":
					if (isOrderSelected) {
						isOrderSelected = !"".equals(mPreferences.getString("selectedOrderId", ""));
						if (!isOrderSelected) {
							if (mState == 1 || mState == 0) {
								updateImages(mState);
							} else {
								updateStatusOnServer(1, "");
							}
						}
					}
					break;
			}
		}
	};

	// ---------------------- +BUTTONS ----------------------------------------

	private View.OnClickListener mFreeListener = new View.OnClickListener() {

		// Without an order: state 1 does nothing, state 4 opens the taximeter, and others request
		// status 1. With an order: states 0 and 1 request 2 and state 2 requests 3, both with the
		// order id; state 3 starts the trip, state 4 opens the taximeter, and other states do
		// nothing.
		@Override
		public void onClick(View v) {
			if (!isOrderSelected) {
				switch (mState) {
					case 1:
						break;
					case 4:
						((MainActivity) getActivity()).goToTaximeter();
						break;
					default:
						updateStatusOnServer(1, "");
				}
			} else {
				switch (mState) {
					case 0:
					case 1:
						updateStatusOnServer(2, mPreferences.getString("selectedOrderId", ""));
						break;
					case 2:
						updateStatusOnServer(3, mPreferences.getString("selectedOrderId", ""));
						break;
					case 3:
						startTrip();
						break;
					case 4:
						((MainActivity) getActivity()).goToTaximeter();
						break;
				}
			}
		}
	};

	/**
	 * Without an order, only state 1 reacts, with a two-item chooser: the first item starts the
	 * trip and the second requests status 0. With an order, every state but 4 asks for
	 * confirmation, and yes calls rejectTrip.
	 */
	private View.OnClickListener mBusyListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!isOrderSelected) {
				switch (mState) {
					case 1:
						AlertDialog dialog = new AlertDialog.Builder(getActivity())
								.setItems(new String[] { getString(R.string.free_busy_go), getString(R.string.free_busy_busy) }, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == 0) {
											startTrip();
										} else {
											updateStatusOnServer(0, "");
										}
										dialog.dismiss();
									}
								}).create();
						// The dialog is shown through the fragment manager wrapped in
						// AppDialogFragment, under the tag given.
						AppDialogFragment choose = AppDialogFragment.newInstance(dialog);
						choose.show(getFragmentManager(), "choose");
						break;
					default:
						break;
				}
			} else {
				switch (mState) {
					case 4:
						break;
					default:
						AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.free_busy_cancel_order))
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										rejectTrip();
									}
								}).setNegativeButton(android.R.string.no, null).create();
						AppDialogFragment confirm = AppDialogFragment.newInstance(dialog);
						confirm.show(getFragmentManager(), "confirm");
				}
			}
		}
	};

	// ------------------------ DRIVER UPDATE --------------------------------------------

	private void startTrip() {
		// POSTs svc=start_trip with the session id, and with the order id only when one is stored.
		// On ERROR_SUCCESS it stores state 4 and opens the taximeter; on ERROR_WRONG_SESSION it
		// asks for a new login; other codes only hide the progress dialog.
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
			activity.showProgressDialog();

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams requestParams = new RequestParams();
		requestParams.put("svc", "start_trip");
		if (!mPreferences.getString("selectedOrderId", "").equals("")) {
			// The JSON is built by concatenation, so id abc is sent as {"id":"abc"}.
			requestParams.put("params", "{\"id\":\"" + mPreferences.getString("selectedOrderId", "") + "\"}");
		}
		requestParams.put("sid", ((MainActivity) getActivity()).getSid());
		client.post("https://driver-api.example/api/sdkdriver", requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				MainActivity activity = (MainActivity) getActivity();
				if (activity != null) {
					activity.hideProgressDialog();
				}
				// A response without an error field reads as -1 and falls to the default branch.
				switch (response.optInt("error", -1)) {
					case Util.ERROR_SUCCESS:
						updateState(4);
						if (activity != null) {
							activity.goToTaximeter();
						}
						break;
					case Util.ERROR_WRONG_SESSION:
						if (activity != null) {
							activity.reLogin();
						}
						break;
					default:
						break;

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Any failure hides the progress dialog and chooses the toast by connectivity: no
				// connection gives the internet message, otherwise the generic error.
				MainActivity activity = (MainActivity) getActivity();
				if (activity != null) {
					activity.hideProgressDialog();
					if (MainUtils.haveInternet(activity))
						Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_LONG).show();
					else
						Toast.makeText(activity, R.string.error_internet_connection, Toast.LENGTH_LONG).show();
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
	 * Same request shape as startTrip with svc=reject_trip. Success clears the stored order id and
	 * the cached client image, removes the order markers, clears isOrderSelected and requests
	 * status 1.
	 */
	private void rejectTrip() {
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
			activity.showProgressDialog();

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams requestParams = new RequestParams();
		requestParams.put("svc", "reject_trip");
		if (!mPreferences.getString("selectedOrderId", "").equals("")) {
			requestParams.put("params", "{\"id\":\"" + mPreferences.getString("selectedOrderId", "") + "\"}");
		}
		requestParams.put("sid", ((MainActivity) getActivity()).getSid());
		client.post("https://driver-api.example/api/sdkdriver", requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				MainActivity activity = (MainActivity) getActivity();
				if (activity != null) {
					activity.hideProgressDialog();
				}
				switch (response.optInt("error", -1)) {
					case Util.ERROR_SUCCESS:
						// The id is cleared before the status request so later reads of the
						// preferences see no order.
						mPreferences.edit().putString("selectedOrderId", "").commit();
						if (activity != null) {
							File file = new File(activity.getFilesDir(), "client_image.png");
							if (file.exists())
								file.delete();
						}
						clientMarker.remove();
						if (destinationMarker != null)
							destinationMarker.remove();
						clientMarker = null;
						isOrderSelected = false;
						updateStatusOnServer(1, "");
						break;
					case Util.ERROR_WRONG_SESSION:
						if (activity != null) {
							activity.reLogin();
						}
						break;
					// Wrong data input skips the local cleanup but still requests status 1.
					case Util.ERROR_WRONG_DATA_INPUT:
						updateStatusOnServer(1, "");
						break;
					default:
						if (activity != null) {
							Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_LONG).show();
						}
						break;
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				MainActivity activity = (MainActivity) getActivity();
				if (activity != null) {
					activity.hideProgressDialog();
					if (MainUtils.haveInternet(activity))
						Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_LONG).show();
					else
						Toast.makeText(activity, R.string.error_internet_connection, Toast.LENGTH_LONG).show();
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
	 * loadImageCachedSync blocks, so it runs on a new thread. The bitmap is shown on the UI thread
	 * and saved as PNG, where the quality of 100 is ignored, to the file the set image methods
	 * check. order true picks the client file and false the driver file. A null bitmap or a
	 * detached fragment does nothing.
	 */
	private void loadAndSetImage(final String url, final boolean order) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = MainActivity.loadImageCachedSync(url);
				// The fragment may have been detached while the image loaded.
				Activity activity = getActivity();
				if (bitmap != null && activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mImageViewTop.setImageBitmap(bitmap);
						}
					});
					File file;
					if (order)
						file = new File(activity.getFilesDir(), "client_image.png");
					else
						file = new File(activity.getFilesDir(), "driver_image.png");
					try {
						FileOutputStream out = new FileOutputStream(file);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

}
