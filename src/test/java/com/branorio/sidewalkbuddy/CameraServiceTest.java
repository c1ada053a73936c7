/*
 * Drives the free floating window, CameraService, through the Overlays helper, which starts it,
 * fakes its camera surface and sends touches. It then checks what the service leaves in the window
 * manager, the notification manager, the camera shadow and the started-activity queue. Each test
 * starts a fresh service. Notification id 1 is the one the service is expected to post and to
 * remove on destroy.
 */
package com.branorio.sidewalkbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The free floating window. */
@RunWith(RobolectricTestRunner.class)
public class CameraServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * Pops the next queued started activity and returns its class name, or null when the queue is
	 * empty, so two calls in a row can tell one launch from two.
	 */
	private String nextStartedActivity() {
		Intent started = shadowOf(app).getNextStartedActivity();
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void showsTheWindowAndNotificationAndPreviewsAtATenthOfTheDisplay() {
		CameraService service = Overlays.start(CameraService.class);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) Overlays.window().getLayoutParams();
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, params.type);

		Notification notification = shadowOf(notifications).getNotification(1);
		assertEquals(app.getString(R.string.notificationTickerText), notification.tickerText.toString());
		assertEquals(app.getString(R.string.notificationTitle), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.notificationDescription), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

		Camera camera = Overlays.camera(service);
		assertTrue(shadowOf(camera).isPreviewing());
		// The service is expected to set the display orientation to 90 for the back camera that
		// Overlays.start registers.
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		ViewGroup.LayoutParams size = Overlays.surface().getLayoutParams();
		// Integer division: a 1080 by 1920 display expects a 108 by 192 preview.
		assertEquals(display.getWidth() / 10, size.width);
		assertEquals(display.getHeight() / 10, size.height);
	}

	@Test
	public void aDragMovesTheWindowAndAQuickDoubleTapOpensTheMainScreen() {
		CameraService service = Overlays.start(CameraService.class);
		int halfWidth = Overlays.surface().getWidth() / 2;
		Overlays.touch(MotionEvent.ACTION_DOWN, 500, 800);
		Overlays.touch(MotionEvent.ACTION_MOVE, 500, 800);
		Overlays.touch(MotionEvent.ACTION_UP, 500, 800);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) Overlays.window().getLayoutParams();
		// The window is expected to centre horizontally on the finger: with a surface half-width
		// of 25, a drag to x=500 puts the window's left edge at 475.
		assertEquals(500 - halfWidth, params.x);

		// After a drag, one tap is not yet a double tap.
		Overlays.touch(MotionEvent.ACTION_DOWN, 500, 800);
		Overlays.touch(MotionEvent.ACTION_UP, 500, 800);
		assertNull(nextStartedActivity());
		Overlays.touch(MotionEvent.ACTION_DOWN, 500, 800);
		Overlays.touch(MotionEvent.ACTION_UP, 500, 800);
		assertEquals(MainActivity.class.getName(), nextStartedActivity());
		// Opening the main screen is expected to stop the floating window as well.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void theFreeButtonStoresTheFlagAndOpensTheMainScreenOncePerSecond() {
		Overlays.start(CameraService.class);
		// Overlays.click advances the clock three seconds before clicking, but the direct
		// performClick on the next line does not, so the second click falls inside the debounce
		// and must not open the screen again.
		Overlays.click(R.id.btn_click_for_free);
		Overlays.window().findViewById(R.id.btn_click_for_free).performClick();
		assertTrue(app.getSharedPreferences("sideWalkBuddyPrefs", Context.MODE_PRIVATE).getBoolean("from_camera_service", false));
		assertEquals(MainActivity.class.getName(), nextStartedActivity());
		// An empty queue proves the second click was swallowed.
		assertNull(nextStartedActivity());
	}

	@Test
	public void destroyReleasesTheCameraAndRemovesWindowAndNotification() {
		CameraService service = Overlays.start(CameraService.class);
		Camera camera = Overlays.camera(service);
		service.onDestroy();
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(Overlays.windows().isEmpty());
		assertNull(shadowOf(notifications).getNotification(1));
	}
}
