package com.branorio.sidewalkbuddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** Plays the parts of the device, the window system and the user around a floating window. */
final class Overlays {
	private Overlays() {
	}

	/** Starts the service with a back camera, and lets the window system create its surface. */
	static <T extends Service> T start(Class<T> serviceClass) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		// A phone has been up a while, so the buttons' debounce against 0 lets the first click through.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		T service = Robolectric.buildService(serviceClass).create().get();
		createSurface();
		return service;
	}

	static void createSurface() {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface()).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 480);
	}

	/** The window system takes the surface away, as when the window is hidden. */
	static void destroySurface() {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface()).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
	}

	static List<View> windows() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	static View window() {
		return windows().get(0);
	}

	static SurfaceView surface() {
		return (SurfaceView) window().findViewById(R.id.surface_camera);
	}

	static Camera camera(Service service) {
		return ReflectionHelpers.getField(service, "mCamera");
	}

	static void click(int buttonId) {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		window().findViewById(buttonId).performClick();
	}

	static void touch(int action, float x, float y) {
		surface().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}
}
