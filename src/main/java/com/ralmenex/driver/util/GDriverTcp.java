/*
 * Keeps a TCP connection open on a naga EventMachine thread, logs in with the session and IMEI,
 * and dispatches the JSON messages it receives. mConnect opens the socket and attaches mObserver.
 * The observer sends the login once the connection opens and schedules reconnects when it breaks.
 * Incoming messages mark the client as authorised, save the car's last location to shared
 * preferences and broadcast an update, or acknowledge a notification and hand it to
 * GcmIntentService. shutDown stops the event machine.
 */
package com.ralmenex.driver.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralmenex.driver.services.GcmIntentService;
import com.ralmenex.driver.ui.MainActivity;

import java.io.IOException;
import java.nio.charset.Charset;

import naga.NIOService;
import naga.NIOSocket;
import naga.SocketObserver;
import naga.eventmachine.EventMachine;
import naga.packetreader.DelimiterPacketReader;

import org.json.JSONException;
import org.json.JSONObject;

public class GDriverTcp {

	public static final String LOG_TAG = "GDriverTcp";

	EventMachine mEventMachine;
	NIOSocket mSocket;
	private String mSession;
	private String mImei;
	private String mHost;
	private int mPort;
	private MainActivity context;
	boolean isAuthorised = false;
	/**
	 * This is set true only in the constructor. Only the first broken connection in this object's
	 * life reconnects at once.
	 */
	boolean isFirstReconnect = true;

	private SocketObserver mObserver = new SocketObserver() {
		@Override
		public void packetSent(NIOSocket socket, Object tag) {}

		@Override
		public void packetReceived(NIOSocket socket, byte[] packet) {
			// The packet reader cuts packets at '\r', and each packet may still hold several JSON
			// messages separated by '\n'. A bad line is logged and skipped without stopping the
			// rest.
			String splitarray[] = new String(packet, Charset.forName("UTF-8")).split("\n");

			for(String str: splitarray) {
				JSONObject jObj = null;
				try {
					jObj = new JSONObject(str);
					if (jObj.has("act")) {
						if (jObj.optString("act") != null) {
							processTcpMessage(jObj);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("JSONException", str);
				}
			}
		}

		@Override
		public void connectionOpened(NIOSocket nioSocket) {
			// The login JSON is built by string concatenation from the session and IMEI.
			String dataToSend = "{\"act\":\"login\",\"session\":\""+mSession+"\",\"imei\":\""+mImei+"\"}" ;
			nioSocket.write(dataToSend.getBytes(Charset.forName("UTF-8")));
		}

		@Override
		public void connectionBroken(NIOSocket nioSocket, Exception e) {
			// Authorisation is cleared until a new "aLogin" reply arrives.
			isAuthorised = false;
			//reconnect at once the first time, afterwards retry after 30 sec
			if(isFirstReconnect) {
				isFirstReconnect = false;
				mEventMachine.asyncExecute(mConnect);
			} else {
				mEventMachine.executeLater(mConnect, 30000);
			}

		}
	};

	/**
	 * Field initialisers run before this body, so mConnect and mObserver already exist when the
	 * first connect is queued. If the event machine fails to start, the exception is only printed
	 * and no connection is attempted.
	 */
	public GDriverTcp(String host, final int port, String session, String imei, MainActivity context) {
		try {
			this.context = context;

			isFirstReconnect = true;
			mSession = session;
			mImei = imei;
			mHost = host;
			mPort = port;

			mEventMachine = new EventMachine();
			mEventMachine.start();
			mEventMachine.asyncExecute(mConnect);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	Runnable mConnect = new Runnable() {
		@Override
		public void run() {
			try {
				NIOService service = mEventMachine.getNIOService();
				mSocket = service.openSocket(mHost, mPort);
				mSocket.listen(mObserver);
				// The reader is installed after listen(). From then on, incoming bytes are
				// delivered as packets ending at '\r'.
				mSocket.setPacketReader(new DelimiterPacketReader((byte) '\r'));

			} catch (Exception e) {
				e.printStackTrace();
				// A failed open is retried every 30000 ms until it succeeds.
				mEventMachine.executeLater(mConnect, 30000);
			}
		}
	};

	public void shutDown() {
		try
		{
			mEventMachine.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void processTcpMessage(JSONObject jObj) {
		// A missing "act" gives an empty string, which matches no case, so the message is ignored.
		String act = jObj.optString("act");

		switch (act)
		{
			case ("aLogin") : {
				isAuthorised = true;
				break;
			} case ("move_car") : {
				//update last known location
				SharedPreferences sharedPreferences = context.getSharedPreferences("driverSharedPreferences",Activity.MODE_PRIVATE);
				if (jObj.has("point")) {
					if (jObj.optJSONObject("point") != null) {
						JSONObject point = jObj.optJSONObject("point");
						sharedPreferences.edit()
								.putFloat("lastLatKey", (float) point.optDouble("lat"))
								.putFloat("lastLonKey", (float) point.optDouble("lon"))
								.putFloat("lastAngleKey", point.optInt("course"))
								.putLong("lastTimeKey", point.optLong("time"))
								.commit();

						// send broadcast
						Intent i = new Intent("location_updated");
						LocalBroadcastManager.getInstance(context).sendBroadcast(i);
					}

				}
				break;
			} case ("notification") : {
				//send n_ack
				acknowledgeNotification(jObj.optString("notificationId"));

				//start push processing
				Intent serviceIntent = new Intent(context, GcmIntentService.class);
				serviceIntent.putExtra("source", "tcp");
				if (jObj.has("notification")) {
					if (jObj.optJSONObject("notification") != null) {
						// The service receives the nested object as JSON text along with the
						// source marker "tcp". GDriverTcpParser can read that text.
						serviceIntent.putExtra("tcp_json",jObj.optJSONObject("notification").toString());
						context.startService(serviceIntent);
					}
				}
				break;
			}
		}
	}


	private void acknowledgeNotification(final String notificationId) {
		if(mEventMachine != null) {
			try {
				mEventMachine.asyncExecute(new Runnable() {
					@Override
					public void run() {
						// The write happens on the event machine's thread. It is skipped if no
						// socket has been opened yet.
						if (mSocket != null) {
							String dataToSend = "{\"act\":\"n_ack\",\"notificationId\":\"" + notificationId + "\"}" ;
							byte[] out = dataToSend.getBytes(Charset.forName("UTF-8"));
							mSocket.write(out);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
