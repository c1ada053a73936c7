/*
 * Runs the same scenario against each of the four floating-window services: two taps spaced past
 * the double-tap timeout, then a surface lost and recreated, then a destroy. survivesItsSurface
 * expects no activity from the taps, a running preview once the surface returns, and after
 * onDestroy no window and no notification id 1.
 */
package com.branorio.sidewalkbuddy;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each floating window when its surface goes and comes back, and two taps far apart. */
@RunWith(RobolectricTestRunner.class)
public class OverlayLifecycleTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void survivesItsSurface(Class<? extends Service> serviceClass) throws InterruptedException {
		Service service = Overlays.start(serviceClass);
		Overlays.touch(MotionEvent.ACTION_DOWN, 500, 800);
		Overlays.touch(MotionEvent.ACTION_UP, 500, 800);
		// The windows time taps with the wall clock.
		Thread.sleep(ViewConfiguration.getDoubleTapTimeout() + 100);
		Overlays.touch(MotionEvent.ACTION_DOWN, 500, 800);
		Overlays.touch(MotionEvent.ACTION_UP, 500, 800);
		assertNull(shadowOf(app).getNextStartedActivity());

		Overlays.destroySurface();
		Overlays.createSurface();
		// After surfaceCreated and surfaceChanged run again, the preview is expected to restart on
		// the camera held in the service's mCamera field.
		assertTrue(shadowOf(Overlays.camera(service)).isPreviewing());

		// The surface is taken away before destroy, so the destroy is checked with no surface
		// present.
		Overlays.destroySurface();
		service.onDestroy();
		assertTrue(Overlays.windows().isEmpty());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(1));
	}

	@Test
	public void freeWindow() throws InterruptedException {
		survivesItsSurface(CameraService.class);
	}

	@Test
	public void premiumWindow() throws InterruptedException {
		survivesItsSurface(CameraForPremium.class);
	}

	@Test
	public void photoWindow() throws InterruptedException {
		survivesItsSurface(TakePhotosCameraService.class);
	}

	@Test
	public void videoWindow() throws InterruptedException {
		survivesItsSurface(TakeVideoCameraService.class);
	}
}
