/*
 * Handles connectivity broadcasts. It first classifies the active network into a name, a speed
 * level from 0 to 3, a roaming flag and a Wi-Fi flag, and stores them in ipadioApp's static
 * fields. If uploading is then allowed and the database holds queued uploads, it starts
 * ipadioUploader without a file reference. isMyServiceRunning scans the running services for
 * ipadioUploader by class name.
 */
package com.torsavex.ipadio;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

/**
 * Keeps the connection state in ipadioApp (the footer's text and colour, and what uploadingAllowed
 * reads) and resumes the queued uploads when the connection allows it again.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs before the uploadingAllowed check so the stored connection state is current when
		// that check is made.
		checkConnectivity(context);
		if (ipadioApp.uploadingAllowed(context)) {
			// The list may come back null, which is treated the same as an empty queue.
			List<ipadioApp.uploadData> queued = new databaseHelper(context).getAllUploadDetails();
			// With no reference the uploader resumes every queued upload it is not already sending.
			if (queued != null && queued.size() > 0) {
				Log.i("ConnectivityChange", "Resuming " + queued.size() + " uploads");
				context.startService(new Intent(context, ipadioUploader.class));
			}
		}
	}

	/**
	 * Speed 3 (green) for Wi-Fi, Ethernet, WiMAX and 4G or later, 2 (orange) for 3G, 1 (red) for
	 * the slowest mobile links and 0 with no connection.
	 */
	static void checkConnectivity(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// These defaults stay when there is no active or connected network: "None", speed 0, not
		// roaming and not Wi-Fi.
		String name = "None";
		Integer speed = 0;
		Boolean roaming = false, wifi = false;
		if (ni != null && ni.isConnected()) {
			roaming = ni.isRoaming();
			wifi = ni.getType() == ConnectivityManager.TYPE_WIFI;
			String type = ni.getTypeName() != null ? ni.getTypeName() : "Network";
			if (wifi || ni.getType() == ConnectivityManager.TYPE_ETHERNET || ni.getType() == ConnectivityManager.TYPE_WIMAX) {
				name = wifi ? "Wi-Fi" : type;
				speed = 3;
			} else {
				// Mobile links show their subtype name, such as the radio technology, and fall
				// back to the type name when it is missing or empty.
				name = (ni.getSubtypeName() != null && ni.getSubtypeName().length() > 0) ? ni.getSubtypeName() : type;
				switch (ni.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_IDEN:
				case TelephonyManager.NETWORK_TYPE_GSM:
					speed = 1;
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
				case TelephonyManager.NETWORK_TYPE_NR:
					speed = 3;
					break;
				// 3G-class subtypes and any subtype not listed above get the middle level.
				default:
					speed = 2;
				}
			}
		}
		// The boxed values are compared with equals, so the fields are written and
		// footerDataChange is raised only when one of the four values actually changes; a null
		// stored field always counts as a change.
		if (!name.equals(ipadioApp._connectionName) || !speed.equals(ipadioApp._connectionSpeed)
				|| !roaming.equals(ipadioApp._isRoaming) || !wifi.equals(ipadioApp._connectionWifi)) {
			ipadioApp._connectionName = name;
			ipadioApp._connectionSpeed = speed;
			ipadioApp._isRoaming = roaming;
			ipadioApp._connectionWifi = wifi;
			ipadioApp.footerDataChange = true;
		}
	}

	/**
	 * Returns true as soon as a running service's class name matches ipadioUploader, and false if
	 * none matches.
	 */
	static boolean isMyServiceRunning(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
			if (ipadioUploader.class.getName().equals(service.service.getClassName())) return true;
		}
		return false;
	}
}
