/*
 * Drives each floating window through the ICameraService binder returned from onBind: resizing the
 * preview surface, setting zoom, rotating and restarting. The size and the zoom are expected to be
 * written to DatabaseManager under popupWidth, popupHeight and popupZoom. A restarted service is
 * expected to read the saved size back.
 */
package com.branorio.sidewalkbuddy;

import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.branorio.sidewalkbuddy.db.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The binder each floating window returns from onBind, and the sizes it keeps. */
@RunWith(RobolectricTestRunner.class)
public class ResizeAndZoomTest {

	private static void assertSize(int width, int height) {
		ViewGroup.LayoutParams size = Overlays.surface().getLayoutParams();
		assertEquals(width, size.width);
		assertEquals(height, size.height);
	}

	private static void resizesZoomsAndRotates(Class<? extends Service> serviceClass) {
		Service service = Overlays.start(serviceClass);
		ICameraService binder = (ICameraService) service.onBind(null);
		binder.setCameraWidth(150);
		binder.setCameraHeight(200);
		assertSize(150, 200);
		assertEquals(150, DatabaseManager.getData("popupWidth", 0));
		assertEquals(200, DatabaseManager.getData("popupHeight", 0));

		Camera camera = Overlays.camera(service);
		// Raises the fake camera's maximum zoom to 5, so 5 is allowed and 6 is above the limit.
		camera.getParameters().set("max-zoom", 5);
		binder.setCameraZoom(5);
		binder.setCameraZoom(6);
		// The out-of-range 6 is expected to be ignored, so both the stored zoom and the applied
		// zoom stay at 5.
		assertEquals(5, DatabaseManager.getData("popupZoom", 0));
		assertEquals(5, camera.getParameters().getZoom());

		Configuration landscape = new Configuration();
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		service.onConfigurationChanged(landscape);
		// Landscape swaps the stored portrait size: 150 by 200 shows as 200 by 150.
		assertSize(200, 150);
		Configuration portrait = new Configuration();
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		service.onConfigurationChanged(portrait);
		assertSize(150, 200);

		service.onDestroy();
		// A new service that gets no binder calls must still come up at 150 by 200 from the stored
		// values.
		Overlays.start(serviceClass);
		assertSize(150, 200);
	}

	@Test
	public void freeWindow() {
		resizesZoomsAndRotates(CameraService.class);
	}

	@Test
	public void premiumWindow() {
		resizesZoomsAndRotates(CameraForPremium.class);
	}

	@Test
	public void photoWindow() {
		resizesZoomsAndRotates(TakePhotosCameraService.class);
	}

	@Test
	public void videoWindow() {
		resizesZoomsAndRotates(TakeVideoCameraService.class);
	}
}
