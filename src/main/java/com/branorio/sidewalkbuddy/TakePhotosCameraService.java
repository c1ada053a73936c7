/*
 * Runs a floating camera preview as a system-alert window over other apps, with a shutter button
 * and a notification that cannot be cleared. onCreate adds the overlay to the window manager. The
 * SurfaceHolder callbacks then open the rear camera when the surface appears, configure it once
 * per surface in surfaceChanged, and release it when the surface is destroyed. Preview width,
 * height and zoom are read from and written to DatabaseManager under popupWidth, popupHeight and
 * popupZoom, shared by surfaceChanged, onConfigurationChanged and the binder. Dragging the preview
 * moves the window, and a quick double tap opens MainActivity and stops the service.
 */
package com.branorio.sidewalkbuddy;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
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
import android.widget.Button;
import android.widget.RelativeLayout;

import com.branorio.sidewalkbuddy.db.DatabaseManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class TakePhotosCameraService extends Service implements SurfaceHolder.Callback, View.OnTouchListener {
	/**
	 * Holds 10 until surfaceChanged overwrites it with the camera's reported maximum zoom.
	 */
	public static int maxZoom=10;
	/**
	 * getOutputMediaFile returns null for any type other than this one.
	 */
	public final static int MEDIA_TYPE_IMAGE = 1;


	private Button btn_take_pic;
	private Camera mCamera;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Set after startPreview in surfaceChanged and cleared in surfaceDestroyed, so a preview is
	 * stopped before the camera is reconfigured.
	 */
	private boolean mPreviewRunning;
	private RelativeLayout mOverlay;
	/**
	 * Filled only in surfaceChanged and reused by onConfigurationChanged and setCameraZoom, which
	 * both depend on it being non-null.
	 */
	private Camera.Parameters parameters;
	private NotificationManager mNotificationManager;
	private WindowManager wm;
	private WindowManager.LayoutParams params;
	/**
	 * Set once surfaceChanged has configured the camera for the current surface, and reset in
	 * surfaceDestroyed.
	 */
	private boolean started=false;
	private CameraServiceBinder cameraServiceBinder = new CameraServiceBinder();
	RelativeLayout.LayoutParams lp;
	/**
	 * startTime is when the latest press began. duration adds up the press lengths in the current
	 * tap sequence.
	 */
	private long startTime;
	private long duration;
	/**
	 * elapsedRealtime of the last accepted shutter click, used for the one-second debounce.
	 */
	long clickTime=0;
	@Override
	public IBinder onBind(Intent intent) {
		return cameraServiceBinder;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		DatabaseManager.initialize(this);
		// mOverlay is still null at this point, so createOverlay always builds and adds the
		// overlay here.
		createOverlay(mOverlay != null);
		createNotification();
	}
	private void createNotification() {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.ic_notification;
		CharSequence tickerText = getString(R.string.notificationTickerText);
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		// FLAG_NO_CLEAR keeps the notification from being removed by the user clearing
		// notifications.
		notification.flags = Notification.FLAG_NO_CLEAR;
		Context context = getApplicationContext();
		CharSequence contentTitle = getString(R.string.notificationTitle);
		CharSequence contentText = getString(R.string.notificationDescription);
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle,
				contentText, contentIntent);

		// Id 1 must match the cancel(1) in onDestroy.
		mNotificationManager.notify(1, notification);
	}
	
    /**
     * Counts ACTION_DOWN events in the current tap sequence. Moving, or completing a second tap,
     * resets it to 0.
     */
    private int clickCount=0;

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
		
		// A local lookup that shadows the wm field.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		wm.removeView(mOverlay);
		mOverlay = null;
		mSurfaceView = null;

		mNotificationManager.cancel(1);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// An already open camera is reused rather than opened again.
		if (mCamera == null) {
			int rearCameraId=getRearCameraId();
			// -1 means no back-facing camera was found, so the default camera from Camera.open()
			// is used.
			if (rearCameraId==-1)mCamera = Camera.open();
			else mCamera = Camera.open(rearCameraId);
		}
	}

	private int getRearCameraId() {
		int rearCameraId = -1;
		Camera.CameraInfo camInfo = new Camera.CameraInfo();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// The loop does not stop at the first match, so the last back-facing camera wins. For
			// example, with cameras 0 back, 1 front and 2 back, it returns 2.
			for (int camNo = 0; camNo < Camera.getNumberOfCameras(); camNo++) {
				Camera.getCameraInfo(camNo, camInfo);
				if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					rearCameraId = camNo;
				}
			}
		}
		return rearCameraId;

	}



	/**
	 * Until surfaceChanged has set parameters, the first parameters call throws, and the catch
	 * turns the whole method into a no-op.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
        try{
        	int orientation = newConfig.orientation;
			if (orientation ==  Configuration.ORIENTATION_PORTRAIT) {
				parameters.set("orientation", "portrait");
				// rotation sets the orientation recorded for captured JPEGs, while
				// setDisplayOrientation only turns the preview.
				parameters.set("rotation", 90);
				mCamera.stopPreview();
				mCamera.setDisplayOrientation(90);
				parameters.setZoom(DatabaseManager.getData("popupZoom",0));
				mCamera.setParameters(parameters);
				// take care of rotation changing to revert size
				ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
				params.width = DatabaseManager.getData("popupWidth",120);
				params.height = DatabaseManager.getData("popupHeight",160);
				mSurfaceView.setLayoutParams(params);
				mCamera.startPreview();
			} else if (orientation ==  Configuration.ORIENTATION_LANDSCAPE) {
				parameters.set("orientation", "landscape");
				parameters.set("rotation", 0);
				mCamera.stopPreview();
				mCamera.setDisplayOrientation(0);
				// take care of rotation changing to revert size
				ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
				// Width and height are swapped for landscape. A stored 120x160 portrait preview
				// becomes 160 wide and 120 high.
				params.width = DatabaseManager.getData("popupHeight",160);
				params.height = DatabaseManager.getData("popupWidth",120);
				mSurfaceView.setLayoutParams(params);
				parameters.setZoom(DatabaseManager.getData("popupZoom",0));
				mCamera.setParameters(parameters);
				mCamera.startPreview();
			}
        } catch(NullPointerException  e){}
	}
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		try{
			// The started flag makes this setup run once for each surface, so later resizes of the
			// surface by setCameraWidth or setCameraHeight do not reset zoom, size or orientation.
			if (!started){
				if (mPreviewRunning) {
					mCamera.stopPreview();
				}
				parameters = mCamera.getParameters();
				maxZoom = parameters.getMaxZoom();
				List<Camera.Size> msize=parameters.getSupportedPreviewSizes();
				// The first supported preview size is taken; which size comes first depends on the
				// device.
				Camera.Size cs=msize.get(0);
				parameters.setPreviewSize(cs.width,cs.height);
				mCamera.setDisplayOrientation(90);
				parameters.set("orientation", "portrait");
				parameters.set("rotation", 90);
				parameters.setZoom(DatabaseManager.getData("popupZoom",0));
				mCamera.setParameters(parameters);
				// size the preview from stored values, defaulting to a tenth of the display
				ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
				WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				// Without stored values the preview is a tenth of the display. On a 1080x1920
				// display that gives 108x192.
				params.width = DatabaseManager.getData("popupWidth",display.getWidth()/10);
				params.height = DatabaseManager.getData("popupHeight",display.getHeight()/10);
				mSurfaceView.setLayoutParams(params);
				
				try {
					// The preview display must be attached before startPreview, or nothing is
					// drawn on the surface.
					mCamera.setPreviewDisplay(holder);			
				} catch (IOException e) {
					e.printStackTrace();
				}
				mCamera.startPreview();
				mPreviewRunning = true;
				started=true;
			}
        } catch(NullPointerException  e){}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
		mPreviewRunning = false;
		// Clearing started makes the next surface get the full camera setup in surfaceChanged
		// again.
		started=false;
	}

	private void createOverlay(boolean isCreated) {
		if (!isCreated) {
			// Create new layout params for our overlay 
			params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,PixelFormat.TRANSLUCENT);

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			mOverlay = (RelativeLayout) inflater.inflate(R.layout.camerafor_photo, null);
			btn_take_pic=(Button) mOverlay.findViewById(R.id.btn_take_pic);
			btn_take_pic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicks within 1000 ms of the last accepted one are ignored, so one press
					// cannot start overlapping captures.
					if (SystemClock.elapsedRealtime() - clickTime < 1000){
					}else {
						clickTime = SystemClock.elapsedRealtime();
						takePhoto();
					}
				}
			});

			mSurfaceView = (SurfaceView) mOverlay.findViewById(R.id.surface_camera);
			mSurfaceView.setOnTouchListener(this);
			mSurfaceHolder = mSurfaceView.getHolder();

			mSurfaceHolder.addCallback(this);
			// Push buffers are the surface type the camera preview needs on older Android
			// versions.
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			wm.addView(mOverlay, params);
		}
	}
	private void overlayMove(int x,int y) {
				if (params != null && wm != null && mOverlay != null) {
					// TOP|LEFT gravity makes x and y absolute offsets from the screen's top-left
					// corner.
					params.gravity = Gravity.TOP | Gravity.LEFT;
					params.x=x;
					params.y=y;
					wm.updateViewLayout(mOverlay, params);
	                }
		}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Raw coordinates are relative to the screen, so the drag follows the finger wherever the
		// window is.
		int leftdist = (int)event.getRawX();
		int topdist = (int)event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			view.bringToFront();
			// A press longer than the double-tap timeout after the first release starts the count
			// again.
			if(clickCount == 1 && System.currentTimeMillis()-startTime-duration > ViewConfiguration.getDoubleTapTimeout()){
				clickCount=0;
				duration=0;
			}
			startTime=System.currentTimeMillis();

			clickCount++;
			break;
		case MotionEvent.ACTION_UP:
			long time=System.currentTimeMillis()-startTime;
			duration=duration+time;

			// a quick double tap opens the main screen and stops the service
			if(clickCount == 2){
				// Both presses together must last at most 300 ms. Slower pairs just reset the
				// count.
				if(duration<=300){
					Intent i = new Intent(this, MainActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					this.stopSelf();
				}
				clickCount=0;
				duration=0;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			duration=0;
			clickCount=0;
			// Centers the window on the finger. A raw point (500,800) with a 200x300 view puts the
			// window at (400,650).
			overlayMove(leftdist - view.getWidth()/2, topdist - view.getHeight()/2);
			break;
		}
		// Every event is consumed, so the preview itself never receives clicks.
		return true;
	}
	
	private void takePhoto(){

	Camera.PictureCallback myPictureCallbackJpg = new Camera.PictureCallback(){
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// takePicture stopped the preview; it starts again once the picture is in.
		camera.startPreview();
		File picFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
		if (picFile == null){
			Log.e("error", "Couldn't create media file; check storage permissions?");
		    return;
		} 
		else{
			try{
				FileOutputStream fos = new FileOutputStream(picFile);
				try {
					fos.write(data);
				} finally {
					fos.close();
				}
			}catch (FileNotFoundException e){
				  Log.e("error", "File not found: " + e.getMessage());
				  e.getStackTrace();
			} catch (IOException ioe){
				  Log.e("error", "I/O error writing file: " + ioe.getMessage());
				  ioe.getStackTrace();
			}
		    }
		}
	};

	// Only the JPEG callback is given; no shutter or raw callback is used.
	mCamera.takePicture(null, null, myPictureCallbackJpg);
}
	/** Create a File for saving an image */
	private File getOutputMediaFile(int type){
		// Photos go in SideWalkBuddy_media under the external storage root, and the directory is
		// created on first use.
		String root_sd = Environment.getExternalStorageDirectory().toString();
		File mediaStorageDir = new File(root_sd + "/SideWalkBuddy_media" );

	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
	        if (! mediaStorageDir.mkdirs()){
	            Log.e("error", "Failed to create storage directory.");
	            return null;
	        }
	    }

	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.UK).format(new Date());
	    File mediaFile = null;
	    if (type == MEDIA_TYPE_IMAGE){
	        mediaFile = new File(Environment.getExternalStorageDirectory()+ "/SideWalkBuddy_media/"+ "IMG_"+ timeStamp + ".jpg");

	        String real_path =mediaFile.getAbsolutePath();
	        Log.e("----",""+real_path);
	        // Asks the media scanner to index the path so the picture can show up in galleries;
	        // the listener only logs.
	        MediaScannerConnection.scanFile(this, new String[] { real_path }, null,
	   		     new MediaScannerConnection.OnScanCompletedListener() {
	   		         public void onScanCompleted(String path, Uri uri) {
	   		             Log.e("-------","scan complet");
	   		         }
	   		    });
	    } 
	    else{
	        return null;
	    }
	    return mediaFile;
	}

	// Binder used to give access to other components
	public class CameraServiceBinder extends Binder implements ICameraService {

		/**
		 * Stores the width and resizes the preview at once. Because started is already set,
		 * surfaceChanged does not override it when the surface resizes.
		 */
		@Override
		public void setCameraWidth(int value) {
			DatabaseManager.setData("popupWidth",value);
			ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
			params.width = value;
			mSurfaceView.setLayoutParams(params);
		}

		@Override
		public void setCameraHeight(int value) {
			// Same as setCameraWidth but for the height, under popupHeight.
			DatabaseManager.setData("popupHeight",value);
			ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
			params.height = value;
			mSurfaceView.setLayoutParams(params);
		}

		@Override
		public void setCameraZoom(int value) {
			// A value above the camera's maximum zoom is ignored and not stored.
			if(value<=parameters.getMaxZoom()){
			DatabaseManager.setData("popupZoom",value);
			parameters.setZoom(value);
			mCamera.setParameters(parameters);}
		}

	}

}
