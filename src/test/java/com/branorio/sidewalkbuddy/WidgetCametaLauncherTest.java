/*
 * Checks the quick launch done by the WidgetCametaLauncher activity and by
 * WidgetCametaLauncherService. When no camera service is running, each one starts CameraService,
 * or CameraForPremium when "isPurchased" is true. It then binds to that service and keeps the
 * binder in its static cameraService field. Robolectric's bind is stubbed through registerBinder,
 * and the bind result arrives only after the main looper is idled.
 */
package com.branorio.sidewalkbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The quick launch, from the activity and from the service; both choose the same way. */
@RunWith(RobolectricTestRunner.class)
public class WidgetCametaLauncherTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Static fields outlive each test's objects, so a binder left by an earlier test could
		// make assertSame pass by accident.
		WidgetCametaLauncher.cameraService = null;
		WidgetCametaLauncherService.cameraService = null;
	}

	private IBinder registerBinder(Class<? extends Service> service) {
		// Takes the binder from a service that was built but not created, and makes it the answer
		// to bindService for that component, so the launcher's connection receives this exact
		// object.
		IBinder binder = Robolectric.buildService(service).get().onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service), binder);
		return binder;
	}

	private String nextStartedService() {
		Intent started = shadowOf(app).getNextStartedService();
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void freeStartsAndBindsCameraServiceAndFinishes() {
		IBinder binder = registerBinder(CameraService.class);
		WidgetCametaLauncher activity = Robolectric.buildActivity(WidgetCametaLauncher.class).create().get();
		// Runs the posted service-connection callback that stores the binder.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CameraService.class.getName(), nextStartedService());
		assertSame(binder, WidgetCametaLauncher.cameraService);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void purchasedStartsCameraForPremium() {
		app.getSharedPreferences("sideWalkBuddyPrefs", Context.MODE_PRIVATE).edit()
				.putBoolean("isPurchased", true).commit();
		IBinder binder = registerBinder(CameraForPremium.class);
		Robolectric.buildActivity(WidgetCametaLauncher.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CameraForPremium.class.getName(), nextStartedService());
		assertSame(binder, WidgetCametaLauncher.cameraService);
	}

	@Test
	public void nothingStartsWhileCameraServiceRuns() {
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, CameraService.class);
		// Makes the activity manager report CameraService as already running.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		WidgetCametaLauncher activity = Robolectric.buildActivity(WidgetCametaLauncher.class).create().get();
		Robolectric.buildService(WidgetCametaLauncherService.class).create().startCommand(0, 1);
		// Neither the activity nor the service starts anything while CameraService runs, yet the
		// activity still finishes.
		assertNull(nextStartedService());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theServiceStartsAndBindsTheSameWayAndIsSticky() {
		IBinder binder = registerBinder(CameraService.class);
		WidgetCametaLauncherService service = Robolectric.buildService(WidgetCametaLauncherService.class).create().get();
		// START_STICKY asks the system to recreate the service after its process is killed.
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CameraService.class.getName(), nextStartedService());
		assertSame(binder, WidgetCametaLauncherService.cameraService);
	}
}
