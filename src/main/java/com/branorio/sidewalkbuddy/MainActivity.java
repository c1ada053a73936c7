/*
 * Shows the main screen, turns a one-shot flag in the shared preferences into an upgrade toast,
 * and wires three buttons to services. The launcher button always starts
 * WidgetCametaLauncherService. The photo and video buttons go through startPremiumService, which
 * reads the purchase flag from the same preference file at click time, so a purchase recorded
 * while the screen is open takes effect without recreating it.
 */
package com.branorio.sidewalkbuddy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

/**
 * Main screen: starts the floating camera through WidgetCametaLauncherService, and the photo and
 * video windows when the "isPurchased" preference is true.
 */
public class MainActivity extends Activity {
	/**
	 * Opened in onCreate from the private "sideWalkBuddyPrefs" file, the same file the tests and
	 * the free window write to; null until onCreate runs.
	 */
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor sideWalkBuddyPrefsEditor;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		sharedPreferences=getSharedPreferences("sideWalkBuddyPrefs",
				Context.MODE_PRIVATE);
		sideWalkBuddyPrefsEditor=sharedPreferences.edit();
		// Set by the free window's button, which opens this screen to offer the premium version.
		if (sharedPreferences.getBoolean("from_camera_service", false)) {
			// Cleared and committed before the toast so the message shows only once; any later
			// onCreate finds false.
			sideWalkBuddyPrefsEditor.putBoolean("from_camera_service", false);
			sideWalkBuddyPrefsEditor.commit();
			Toast.makeText(this, R.string.txt_upgrade_msg, Toast.LENGTH_LONG).show();
		}
		findViewById(R.id.startSidewalkBuddyButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startService(new Intent(getApplicationContext(), WidgetCametaLauncherService.class));
			}
		});
		findViewById(R.id.takePhotoButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPremiumService(TakePhotosCameraService.class);
			}
		});
		findViewById(R.id.takeVideoButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPremiumService(TakeVideoCameraService.class);
			}
		});
	}

	/**
	 * Reads "isPurchased" on every click, defaulting to false when the key is absent, so an unset
	 * flag shows the upgrade toast instead of starting the service.
	 */
	private void startPremiumService(Class<?> service) {
		if (sharedPreferences.getBoolean("isPurchased", false)) {
			startService(new Intent(getApplicationContext(), service));
		} else {
			Toast.makeText(this, R.string.txt_upgrade_msg, Toast.LENGTH_LONG).show();
		}
	}
}
