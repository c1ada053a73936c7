/*
 * Exercises MainActivity's buttons and its start-up flag under Robolectric. It seeds the same
 * private "sideWalkBuddyPrefs" file that the activity reads, then inspects the started-service
 * queue and the toast shadow. Preferences committed before a click are what the activity sees.
 */
package com.branorio.sidewalkbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("sideWalkBuddyPrefs", Context.MODE_PRIVATE);
	}

	/**
	 * Builds and sets up a new activity for every click, so onCreate, including its flag check,
	 * runs before each click.
	 */
	private void click(int buttonId) {
		Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(buttonId).performClick();
	}

	@Test
	public void eachButtonStartsItsServiceWhenPurchased() {
		prefs.edit().putBoolean("isPurchased", true).commit();
		ShadowApplication shadowApp = shadowOf(app);
		click(R.id.startSidewalkBuddyButton);
		assertEquals(WidgetCametaLauncherService.class.getName(),
				shadowApp.getNextStartedService().getComponent().getClassName());
		click(R.id.takePhotoButton);
		assertEquals(TakePhotosCameraService.class.getName(),
				shadowApp.getNextStartedService().getComponent().getClassName());
		click(R.id.takeVideoButton);
		assertEquals(TakeVideoCameraService.class.getName(),
				shadowApp.getNextStartedService().getComponent().getClassName());
		// No toast at all: with the purchase flag set, neither onCreate nor any click falls back
		// to the upgrade message.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void photoAndVideoAskForTheUpgradeWhenNotPurchased() {
		click(R.id.takePhotoButton);
		click(R.id.takeVideoButton);
		// Without the flag nothing reaches the started-service queue; each of the two clicks adds
		// one toast instead.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.txt_upgrade_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theFreeWindowsFlagShowsTheUpgradeOnceAndIsCleared() {
		prefs.edit().putBoolean("from_camera_service", true).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(app.getString(R.string.txt_upgrade_msg), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("from_camera_service", true));
		// A second start finds the flag cleared, so the toast count stays at one.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
