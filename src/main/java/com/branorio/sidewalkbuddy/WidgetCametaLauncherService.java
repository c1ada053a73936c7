/*
 * A service that starts the camera overlay service, choosing CameraForPremium or CameraService
 * from the isPurchased flag in sideWalkBuddyPrefs. It does this on each start command, unless a
 * CameraService is already running. It binds and starts the chosen service and keeps the binder in
 * the static cameraService. It offers no binding of its own.
 */
package com.branorio.sidewalkbuddy;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

public class WidgetCametaLauncherService extends Service {
	/**
	 * Static, so other code can reach the binder; null until the connection calls back.
	 */
	public static ICameraService cameraService;
	private ServiceConnection conn_from_widget;
	Boolean isPurchase = false;
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor sideWalkBuddyPrefsEditor;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * Lists every running service and matches only the class name built from the package name plus
	 * ".CameraService".
	 */
	private boolean isCameraServiceRunning() {
		boolean running = false;
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ((getPackageName() + ".CameraService").equals(service.service
					.getClassName())) {
				running = true;
				break;
			}
		}
		return running;

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new connection is made on each start command, so a later bind replaces the one kept in
		// this field.
		conn_from_widget = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				cameraService = (ICameraService) service;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		if (!isCameraServiceRunning()) {
			sharedPreferences = getSharedPreferences("sideWalkBuddyPrefs",
					Context.MODE_PRIVATE);
			sideWalkBuddyPrefsEditor = sharedPreferences.edit();
			isPurchase = sharedPreferences.getBoolean("isPurchased", false);
			if (isPurchase) {
				Log.e("----", "purchased");
				Intent intent1 = new Intent(getApplicationContext(),
						CameraForPremium.class);
				bindService(intent1,conn_from_widget,
						BIND_NOT_FOREGROUND);
				startService(intent1);
			} else {
				Log.e("----", " not purchased");
				Intent intent1 = new Intent(getApplicationContext(),
						CameraService.class);
				bindService(intent1,conn_from_widget,
						BIND_NOT_FOREGROUND);
				startService(intent1);
			}
		}
		// START_STICKY asks the system to recreate this service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
}
