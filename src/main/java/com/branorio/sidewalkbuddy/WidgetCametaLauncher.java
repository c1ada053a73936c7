/*
 * An activity with no screen of its own that starts the camera overlay service if none is running,
 * then finishes at once. The isPurchased flag in sideWalkBuddyPrefs chooses between
 * CameraForPremium and CameraService. The service is both bound and started, and the connection
 * stores the binder in the static cameraService.
 */
package com.branorio.sidewalkbuddy;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class WidgetCametaLauncher extends Activity {
	/**
	 * Static, so the binder can be reached after this activity has finished; null until
	 * onServiceConnected runs.
	 */
	public static ICameraService cameraService;
	private ServiceConnection conn;
	Boolean isPurchase=false;
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor sideWalkBuddyPrefsEditor;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				cameraService = (ICameraService) service;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		// If service is not running...
		if (!isCameraServiceRunning()) {
			sharedPreferences=getSharedPreferences("sideWalkBuddyPrefs",
					Context.MODE_PRIVATE);
			sideWalkBuddyPrefsEditor=sharedPreferences.edit();
			isPurchase=sharedPreferences.getBoolean("isPurchased", false);
			if (isPurchase) {
				Log.e("----","purchased");
				Intent intent = new Intent(getApplicationContext(),CameraForPremium.class);
				// startService keeps the service running apart from this binding.
				bindService(intent,conn,BIND_NOT_FOREGROUND);
				startService(intent);
			}
			else{
				Log.e("----"," not purchased");
			Intent intent = new Intent(getApplicationContext(),CameraService.class);
			bindService(intent,conn,BIND_NOT_FOREGROUND);
			startService(intent);
		}}
		// Runs in every case, including when the service is already running.
		finish();
	}
	
		private boolean isCameraServiceRunning() {
			boolean running = false;
			ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				// Matches only the class name built from the package name plus ".CameraService".
				if ((getPackageName() + ".CameraService").equals(service.service.getClassName())) {
					running = true;
					break;
				}
			}
			return running;

		}
	}
