package com.branorio.sidewalkbuddy;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.branorio.sidewalkbuddy.db.DatabaseManager;

import java.io.IOException;

/**
 * This class will be running in background. It will provide the camera preview in overlay style.
 * it will size the overlay according to the stored width, height and zoom.
 * clicking on the overlay it will start the main application.
 * 
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class CameraService extends Service implements SurfaceHolder.Callback, View.OnTouchListener {

	private Camera mCamera;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private boolean started = false;
	RelativeLayout.LayoutParams lp;
	private WindowManager.LayoutParams params;
	private RelativeLayout mOverlay;
	private WindowManager wm;
	public static int maxZoom = 10;
	private Camera.Parameters parameters;
	private boolean mPreviewRunning;
	private CameraServiceBinder cameraServiceBinder = new CameraServiceBinder();
	public static final int MODE_PRIVATE = 0;
	SharedPreferences.Editor sideWalkBuddyPrefsEditor;
	SharedPreferences sharedPreferences;
	ImageButton btn_for_free;
	private NotificationManager mNotificationManager;
	public static final String COPA_RESULT = "com.controlj.copame.backend.COPAService.REQUEST_PROCESSED";
	public static final String COPA_MESSAGE = "col";
	LocalBroadcastManager broadcaster;
	public static final int MEDIA_TYPE_IMAGE = 1;
	long clickTime = 0;
	private long startTime;
	private long duration;
	private int clickCount = 0;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return cameraServiceBinder;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// WidgetCametaLauncherService is stopped before this service builds its own overlay.
		stopService(new Intent(getBaseContext(), WidgetCametaLauncherService.class));
		// Initialized before the overlay exists, because the surface callbacks read the stored
		// popup size and zoom from it.
		DatabaseManager.initialize(this);
		// mOverlay is always null on a fresh instance, so the overlay is always built here.
		createOverlay(mOverlay != null);
		createNotification();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Notification will appear once the overlay gets created.
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR_0_1)
	private void createNotification() {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.ic_notification;
		CharSequence tickerText = getString(R.string.notificationTickerText);
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		// FLAG_NO_CLEAR keeps the notification through "clear all"; only cancel(1) in onDestroy
		// removes it.
		notification.flags = Notification.FLAG_NO_CLEAR;

		Context context = getApplicationContext();
		CharSequence contentTitle = getString(R.string.notificationTitle);
		CharSequence contentText = getString(R.string.notificationDescription);

		Intent intentMain = new Intent(this, MainActivity.class);
		intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentMain, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);

		// Id 1 must match the cancel(1) call in onDestroy.
		mNotificationManager.notify(1, notification);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// surfaceDestroyed may have released the camera already.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Removes the view added in createOverlay, so the window does not outlive the service.
		wm.removeView(mOverlay);

		mOverlay = null;
		mSurfaceView = null;
		mNotificationManager.cancel(1);
		Log.e("----", "discroy");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// surfaceDestroyed nulls mCamera, so a recreated surface reopens the camera here.
		if (mCamera == null) {
			int rearCameraId = getRearCameraId();
			if (rearCameraId == -1) {
				// No back-facing camera was found, so the no-argument open is used.
				mCamera = Camera.open();
			} else
				mCamera = Camera.open(rearCameraId);

		}
	}

	/**
	 * Get the id of the rear camera
	 * 
	 * @return the rear camera id, or -1 if none was found
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private int getRearCameraId() {
		int rearCameraId = -1;
		Camera.CameraInfo camInfo = new Camera.CameraInfo();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Keeps the last back-facing match, not the first: if cameras 0 and 2 both face back,
			// 2 is returned.
			for (int camNo = 0; camNo < Camera.getNumberOfCameras(); camNo++) {
				Camera.getCameraInfo(camNo, camInfo);
				if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					rearCameraId = camNo;
				}
			}
		}
		return rearCameraId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ComponentCallbacks#onConfigurationChanged(android.content.res. Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			int orientation = newConfig.orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				parameters.set("orientation", "portrait");
				parameters.set("rotation", 90);
				// Preview is stopped before the display orientation changes and restarted after
				// the parameters are set.
				mCamera.stopPreview();
				mCamera.setDisplayOrientation(90);
				parameters.setZoom(DatabaseManager.getData("popupZoom", 0));
				mCamera.setParameters(parameters);
				ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
				params.width = DatabaseManager.getData("popupWidth", 120);
				params.height = DatabaseManager.getData("popupHeight", 160);
				mSurfaceView.setLayoutParams(params);

				mCamera.startPreview();
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				parameters.set("orientation", "landscape");
				parameters.set("rotation", 0);
				mCamera.stopPreview();
				mCamera.setDisplayOrientation(0);
				ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
				// Landscape swaps the stored width and height, so a 120x160 portrait popup becomes
				// 160x120.
				params.width = DatabaseManager.getData("popupHeight", 160);
				params.height = DatabaseManager.getData("popupWidth", 120);
				mSurfaceView.setLayoutParams(params);
				parameters.setZoom(DatabaseManager.getData("popupZoom", 0));
				mCamera.setParameters(parameters);
				mCamera.startPreview();
			}
		} catch (NullPointerException npe) {

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		try {
			// surfaceDestroyed clears started, so this setup runs on the first change of each
			// surface, for the camera that surfaceCreated opened for it.
			if (!started) {
				if (mPreviewRunning)
					mCamera.stopPreview();

				parameters = mCamera.getParameters();
				// Published statically so other classes can bound their zoom controls.
				maxZoom = parameters.getMaxZoom();

				// Uses the first size the camera reports.
				Camera.Size cs = parameters.getSupportedPreviewSizes().get(0);
				parameters.setPreviewSize(cs.width, cs.height);
				mCamera.setDisplayOrientation(90);
				parameters.set("orientation", "portrait");
				parameters.set("rotation", 90);
				parameters.setZoom(DatabaseManager.getData("popupZoom", 0));
				mCamera.setParameters(parameters);
				ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				// Stored sizes win; otherwise a tenth of the display, e.g. 1080x1920 gives
				// 108x192.
				params.width = DatabaseManager.getData("popupWidth", display.getWidth() / 10);
				params.height = DatabaseManager.getData("popupHeight", display.getHeight() / 10);
				mSurfaceView.setLayoutParams(params);

				try {
					// The preview display must be attached before startPreview.
					mCamera.setPreviewDisplay(holder);
				} catch (IOException e) {
					e.printStackTrace();
				}
				mCamera.startPreview();
				mPreviewRunning = true;
				started = true;
			}
		} catch (NullPointerException npe) {

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			// Releasing here frees the camera for other apps while there is no surface.
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}

		mPreviewRunning = false;
		started = false;
	}

	/**
	 * This class will set the width, height and zoom of the camera preview
	 * 
	 * 
	 */
	public class CameraServiceBinder extends Binder implements ICameraService {

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.branorio.sidewalkbuddy.ICameraService#setCameraWidth(int)
		 */
		@Override
		public void setCameraWidth(int width) {
			// The new width is persisted before it is applied, so it survives a restart.
			DatabaseManager.setData("popupWidth", width);
			ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
			params.width = width;
			mSurfaceView.setLayoutParams(params);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.branorio.sidewalkbuddy.ICameraService#setCameraHeight(int)
		 */
		@Override
		public void setCameraHeight(int height) {
			DatabaseManager.setData("popupHeight", height);
			ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
			params.height = height;
			mSurfaceView.setLayoutParams(params);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.branorio.sidewalkbuddy.ICameraService#setCameraZoom(int)
		 */
		@Override
		public void setCameraZoom(int zoom) {
			// Values above the camera's max zoom are dropped and not persisted.
			if (zoom <= parameters.getMaxZoom()) {
				DatabaseManager.setData("popupZoom", zoom);
				parameters.setZoom(zoom);
				mCamera.setParameters(parameters);
			}
		}

	}

	/**
	 * This method will create the overlay window with the camera preview.
	 * 
	 * @param status
	 *            if overlay already created, then it will return. if not then it will gets created.
	 */
	private void createOverlay(boolean status) {

		if (!status) {
			// A system alert window draws over other apps. NOT_FOCUSABLE with NOT_TOUCH_MODAL lets
			// touches outside the overlay and key input reach the windows behind it.
			params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					PixelFormat.TRANSLUCENT);

			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			int layout = R.layout.camera_for_free;
			mOverlay = (RelativeLayout) layoutInflater.inflate(layout, null);

			btn_for_free = (ImageButton) mOverlay.findViewById(R.id.btn_click_for_free);
			btn_for_free.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// ignore clicks within a second of the last one
					if ((SystemClock.elapsedRealtime() - clickTime) < 1000)
						return;

					clickTime = SystemClock.elapsedRealtime();

					sharedPreferences = getSharedPreferences("sideWalkBuddyPrefs", MODE_PRIVATE);
					sideWalkBuddyPrefsEditor = sharedPreferences.edit();
					sideWalkBuddyPrefsEditor.putBoolean("from_camera_service", true);
					// commit writes synchronously, so MainActivity sees the flag when it starts.
					sideWalkBuddyPrefsEditor.commit();

					Intent dialogIntent = new Intent(CameraService.this.getBaseContext(), MainActivity.class);
					// NEW_TASK is needed to start an activity from a service context; CLEAR_TASK
					// replaces any existing task.
					dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					getApplication().startActivity(dialogIntent);

				}
			});

			mSurfaceView = (SurfaceView) mOverlay.findViewById(R.id.surface_camera);
			mSurfaceView.setOnTouchListener(this);
			mSurfaceHolder = mSurfaceView.getHolder();
			mSurfaceHolder.addCallback(this);
			// Push buffers let the camera feed the surface directly.
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			wm = (WindowManager) getSystemService(WINDOW_SERVICE);

			wm.addView(mOverlay, params);

		}
	}

	/**
	 * Move overlay
	 * 
	 * @param x
	 *            this is used for set current position.
	 * @param y
	 *            this is used for set current position.
	 */
	private void overlayMove(int x, int y) {

		if (params == null || wm == null || mOverlay == null) {
			return;
		}
		// Top-left gravity makes x and y absolute offsets from the screen corner.
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.x = x;
		params.y = y;
		wm.updateViewLayout(mOverlay, params);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int baseX = 0;
		int baseY = 0;

		// get touch event coordinates
		int leftdist = (int) event.getRawX();
		int topdist = (int) event.getRawY();

		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:

				v.bringToFront();
				// A press that comes longer than the double-tap timeout after the first release
				// starts the count again.
				if (clickCount == 1 && System.currentTimeMillis() - startTime - duration > ViewConfiguration.getDoubleTapTimeout()) {
					clickCount = 0;
					duration = 0;
				}
				startTime = System.currentTimeMillis();
				// Counts presses; a drag resets the count, so only two presses with no movement
				// count as a double tap.
				clickCount++;
				break;
			case MotionEvent.ACTION_MOVE:

				duration = 0;
				clickCount = 0;

				// Centres the overlay on the finger: a raw x of 500 with a 120-wide view gives
				// 440.
				baseX = leftdist - v.getWidth() / 2;
				baseY = topdist - v.getHeight() / 2;
				overlayMove(baseX, baseY);
				break;
			case MotionEvent.ACTION_UP:

				long time = System.currentTimeMillis() - startTime;
				// Adds up the hold time of each press; the gap between taps is checked at the second
				// press, not added. For example, 100 ms plus 150 ms gives 250 and opens the app.
				duration = duration + time;

				// a quick double tap opens the main application
				if (clickCount == 2) {
					if (duration <= 300) {
						Intent intent = new Intent(CameraService.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						stopSelf();
					}
					// Resets after any second press, so a slow pair does not carry into the next
					// tap.
					clickCount = 0;
					duration = 0;
				}

				break;
		}

		// Consuming every event keeps the whole gesture on this view.
		return true;
	}
}
