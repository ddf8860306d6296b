/*
 * Reads connectivity and passes one-shot flags between parts of the app through the default shared
 * preferences. OnNetworkChangeReceiver stores the last connection type it saw under "connectivity"
 * and sets the "wifiToMobile" flag when that type was Wi-Fi and mobile is now connected. Each
 * offer method sets a flag, and the matching poll method returns true and clears it, so one offer
 * satisfies only one poll. isDisconnected looks at the active network alone, while
 * isNetworkAvailable accepts any network that is connected or connecting.
 */
package com.priravia.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.priravia.R;

public class NetworkUtils {
	public static class OnNetworkChangeReceiver extends BroadcastReceiver {
		private Context context;
		
		public OnNetworkChangeReceiver(Context context) {
			this.context = context;
		}
		
		/**
		 * Wi-Fi wins when both are connected. When neither is connected, the stored type is left
		 * as it was, so a later mobile connection is still compared with the last Wi-Fi state.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			
		    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean isWifiConn = false;
			NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkInfo != null && networkInfo.isConnected()) {
				isWifiConn = true;
			}
			boolean isMobileConn = false;
			networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (networkInfo != null && networkInfo.isConnected()) {
				isMobileConn = true;
			}
			// -1 means no type has been recorded yet, so the first broadcast never sets the flag.
			int preConnectivity = sp.getInt("connectivity", -1);
			SharedPreferences.Editor editor = sp.edit();
			if(isWifiConn) {
				editor.putInt("connectivity", ConnectivityManager.TYPE_WIFI);
				editor.apply();
			} else if(isMobileConn) {
				editor.putInt("connectivity", ConnectivityManager.TYPE_MOBILE);
				editor.apply();
			} 
			if(preConnectivity == ConnectivityManager.TYPE_WIFI && isMobileConn) {
					NetworkUtils.offerWifiToMobileState(context);
			} else NetworkUtils.pollWifiToMobileState(context);
		}

		public interface WifiToMobileHanlder {
			public void handleWifiToMobile();
		}
	}
	
	public static boolean isDisconnected(Context context) {
	    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return !(activeNetworkInfo != null && activeNetworkInfo.isConnected());
	}
	
	public static void offerWifiToMobileState(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("wifiToMobile", true);
		editor.apply();
	}
	
	/**
	 * Reads and clears the flag in one call: true at most once per offer.
	 */
	public static boolean pollWifiToMobileState(Context context) {
		boolean result = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean state = sp.getBoolean("wifiToMobile", false);
		if(state) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("wifiToMobile", false);
			editor.apply();
			result = true;
		}
		return result;
	}
	
	/**
	 * Stores R.id.io_error as the marker. pollErrorState treats any value other than -1 as a
	 * pending error.
	 */
	public static void offerErrorState(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("errorState", R.id.io_error);
		editor.apply();
	}
	public static boolean pollErrorState(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int errorState = sp.getInt("errorState", -1);
		 
		boolean result = false;
		if(errorState != -1) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("errorState", -1);
			editor.apply();
			result = true;
		}
		return result;
	}
	
	/**
	 * Stops at the first network that is connected or still connecting. The result is false when
	 * the service or the list is missing.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		boolean status = false;
		ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED || info[i].getState() == NetworkInfo.State.CONNECTING) {
						status = true;
						break;
					}
				}
			}	
		}
		return status;
	}
}
