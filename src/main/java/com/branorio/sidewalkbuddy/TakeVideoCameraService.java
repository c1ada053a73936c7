/*
 * Shows a floating camera preview window over other apps, with a button that records video into a
 * folder on external storage. onCreate builds the overlay and adds it to the window manager, and
 * it posts a notification that can't be cleared. Adding the overlay drives the surface callbacks:
 * surfaceCreated opens the camera, the first surfaceChanged sets up and starts the preview, and
 * surfaceDestroyed releases the camera. Preview width, height and zoom are read from
 * DatabaseManager keys, and the binder writes them back and applies them live. Dragging moves the
 * window, and a quick double tap opens MainActivity and stops the service.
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
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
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
import android.widget.Toast;

import com.branorio.sidewalkbuddy.db.DatabaseManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class TakeVideoCameraService extends Service implements SurfaceHolder.Callback, View.OnTouchListener {
	
	private Camera mCamera;
	private boolean mPreviewRunning;
	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceView;
	private RelativeLayout mOverlay;
	/**
	 * True once surfaceChanged has configured the current surface; surfaceDestroyed clears it.
	 */
	private boolean started = false;
	private NotificationManager mNotificationManager;
	/**
	 * Read from the camera in surfaceChanged and reused by onConfigurationChanged and the binder;
	 * null until then.
	 */
	private Camera.Parameters parameters;
	/**
	 * Window layout of the overlay, changed in place by overlayMove.
	 */
	private WindowManager.LayoutParams params;
	private WindowManager wm;
	/**
	 * Start time of the current press and the summed length of the presses in the current tap
	 * sequence, both in milliseconds.
	 */
	private long startTime;
	private long duration;
	RelativeLayout.LayoutParams lp;
	/**
	 * Set to the camera's maximum zoom in surfaceChanged; it stays 10 until then.
	 */
	public static int maxZoom = 10;
	public static final int MEDIA_TYPE_IMAGE = 1;
	private static final int MEDIA_TYPE_VIDEO = 1;
	/**
	 * Non-null only from prepareForVideoRecording until releaseMediaRecorder.
	 */
	private MediaRecorder mr;
	Button btn_video;
	
	private CameraServiceBinder cameraServiceBinder = new CameraServiceBinder();
	
	private boolean isRecording=false;
	/**
	 * elapsedRealtime of the last record click that was acted on, used by the two-second guard.
	 */
	long clickTime=0;

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get the binder and use it to resize and zoom the preview.
		return this.cameraServiceBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The surface callbacks read popup settings from DatabaseManager, so it must be set up
		// before the overlay exists.
		DatabaseManager.initialize(this);
		// mOverlay is null on a fresh create, so false is passed and the overlay is built.
		createOverlay(mOverlay != null);
		createNotification();
	}
	
	/**
	 * Creates Notification
	 */
	private void createNotification() {
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		int icon = R.drawable.ic_notification;
		long time = System.currentTimeMillis();
		Notification notification = new Notification(icon, getString(R.string.notificationTickerText), time);
		// The notification uses id 1, and onDestroy cancels that same id.
		notification.flags = Notification.FLAG_NO_CLEAR;
		Context context = getApplicationContext();  
		Intent notificationIntent = new Intent(this, MainActivity.class);     
		// Tapping the notification opens MainActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, getString(R.string.notificationTitle), getString(R.string.notificationDescription), contentIntent);
		mNotificationManager.notify(1, notification);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A recording still running is finished before its camera is released.
		if (isRecording) {
			mr.stop();
			releaseMediaRecorder();
		}
		// surfaceDestroyed may have released the camera already.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		wm.removeView(mOverlay);
		mOverlay = null;
		mSurfaceView = null;
		mNotificationManager.cancel(1);
		// Gives the user's ringer mode back if a recording still kept it silent.
		ringsound();

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Opens the back camera only when none is held. It falls back to Camera.open() when
		// getRearCameraId finds no back-facing camera.
		if (mCamera == null) {
			int camNo = getRearCameraId();
			if (camNo == -1) {
				mCamera = Camera.open();
			} else {
				mCamera = Camera.open(camNo);
			}
		}
	}

	/**
	 * The loop has no break, so it returns the highest index that faces back, or -1 if none does.
	 * Example: camera 0 back and camera 1 front gives 0.
	 */
	private int getRearCameraId() {
		int rearCameraId = -1;
		Camera.CameraInfo ci = new Camera.CameraInfo();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, ci);
				if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
					rearCameraId = i;
			}
		}
		return rearCameraId;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Until surfaceChanged has set parameters, the NullPointerException is caught and the
		// change is ignored.
		try{
		// Portrait rotates the preview 90 degrees and uses the stored width × height. Landscape
		// swaps them, so a stored 120×160 becomes 160 wide and 120 tall.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			parameters.set("orientation", "portrait");
			parameters.set("rotation", 90);
			// The preview is stopped around the orientation and parameter change, then restarted.
			mCamera.stopPreview();
			mCamera.setDisplayOrientation(90);
			parameters.setZoom(DatabaseManager.getData("popupZoom", 0));
			mCamera.setParameters(parameters);
			ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
			params.width = DatabaseManager.getData("popupWidth", 120);
			params.height = DatabaseManager.getData("popupHeight", 160);
			mSurfaceView.setLayoutParams(params);
			mCamera.startPreview();
		}

		else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			parameters.set("orientation", "landscape");
			parameters.set("rotation", 0);
			mCamera.stopPreview();
			mCamera.setDisplayOrientation(0);
			ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
			params.width = DatabaseManager.getData("popupHeight", 160);
			params.height = DatabaseManager.getData("popupWidth", 120);
			mSurfaceView.setLayoutParams(params);
			parameters.setZoom(DatabaseManager.getData("popupZoom", 0));
			mCamera.setParameters(parameters);
			mCamera.startPreview();
		}
		}
		catch (NullPointerException e){
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		try{
		// started makes this setup run once for each surface. Later changes of the same surface
		// keep the parameters and size already set.
		if (!started) {
			// A preview left running on this camera is stopped before it is configured again.
			if (mPreviewRunning) {
				mCamera.stopPreview();
			}

			// Start the preview in portrait orientation
			parameters = mCamera.getParameters();
			maxZoom = parameters.getMaxZoom();
			List<Camera.Size> cs = parameters.getSupportedPreviewSizes();
			// The first supported preview size is used, whatever its dimensions.
			Camera.Size mCSize = cs.get(0);
			parameters.setPreviewSize(mCSize.width, mCSize.height);
			mCamera.setDisplayOrientation(90);
			parameters.set("orientation", "portrait");
			parameters.set("rotation", 90);
			parameters.setZoom(DatabaseManager.getData("popupZoom", 0));
			mCamera.setParameters(parameters);
			ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();
			// Without stored values the size defaults to a tenth of the display, e.g. 1080×1920
			// gives 108×192.
			params.width = DatabaseManager.getData("popupWidth", display.getWidth()/10);
			params.height = DatabaseManager.getData("popupHeight", display.getHeight()/10);
			mSurfaceView.setLayoutParams(params);
			try {
				// An IOException is only logged, and the preview is started anyway.
				mCamera.setPreviewDisplay(holder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			mCamera.startPreview();
			mPreviewRunning = true;
			started = true;
		}
		}
			catch (NullPointerException e){
			}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is freed, and started is cleared so the next surfaceChanged repeats the full
		// setup.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
		mPreviewRunning = false;
		started = false;
	}

	/**
	 * Does nothing when visible is true. Otherwise it builds a system-alert window that takes no
	 * focus and lets touches outside it reach the apps beneath.
	 */
	private void createOverlay(boolean visible) {

		// Create layout
		if (!visible) {
			params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					PixelFormat.TRANSLUCENT);
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mOverlay = (RelativeLayout) li.inflate(R.layout.camera_for_video, null); 
			btn_video=(Button) mOverlay.findViewById(R.id.btn_video);
	        btn_video.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					 // Ignore clicks within two seconds of the previous one
					 if (SystemClock.elapsedRealtime() - clickTime < 2000){
						 return;
					 }
						clickTime = SystemClock.elapsedRealtime();
					 if (isRecording) {
				            // stop recording and release camera
				            mr.stop();  // stop the recording
				            releaseMediaRecorder(); // release the MediaRecorder object
				            mCamera.lock();         // take camera access back from MediaRecorder
				            ringsound();
				            btn_video.setBackground(getResources().getDrawable(R.drawable.video_btn));
				          
				            isRecording = false;
				        } else {
				        	// Ringer goes silent while recording. ringsound gives the user's mode
				        	// back.
				        	silentsound();
				        	// The && means prepareMediaRecorder runs only if
				        	// prepareForVideoRecording succeeded. On failure releaseMediaRecorder
				        	// resets the recorder and locks the camera again.
				        	if (prepareForVideoRecording() && prepareMediaRecorder()) {
				        	       mr.start();

				        	       // inform the user that recording has started
				        	   	btn_video.setBackground(getResources().getDrawable(R.drawable.window_btn));
					            isRecording = true;
				        	    
				        	    } else {
				        	       releaseMediaRecorder();
				        	       ringsound();
				        	       Toast.makeText(TakeVideoCameraService.this, "Sorry: couldn't start video", Toast.LENGTH_LONG).show();
				        	      
				        	       
				        	    }

				        }
					
				}
			});
			mSurfaceView = (SurfaceView) mOverlay.findViewById(R.id.surface_camera);
			mSurfaceView.setOnTouchListener(this);
			mSurfaceHolder = mSurfaceView.getHolder();
			mSurfaceHolder.addCallback(this);
			// Push buffers are the surface type the camera preview needs on older platform
			// versions.
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// Register
			wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			// Adding the view creates the surface, which fires surfaceCreated and then
			// surfaceChanged.
			wm.addView(mOverlay, params);

		}
	}

	/**
	 * Top-left gravity makes x and y absolute screen offsets. The call does nothing until the
	 * overlay exists.
	 */
	private void overlayMove(int x, int y) {
		if ((params != null) && (wm != null) && (mOverlay != null)) {
			params.gravity = Gravity.TOP | Gravity.LEFT; 
			params.x = x;
			params.y = y;
			wm.updateViewLayout(mOverlay, params);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Raw coordinates are relative to the screen, so the drag is unaffected by the window's
		// own movement.
		final int X = (int) ev.getRawX();
		final int Y = (int) ev.getRawY();
		switch (ev.getAction()) { 
		case MotionEvent.ACTION_DOWN: 
			v.bringToFront();
			// A press longer than the double-tap timeout after the first release starts the count
			// again.
			if (clickCount == 1 && System.currentTimeMillis() - startTime - duration > ViewConfiguration.getDoubleTapTimeout()) {
				clickCount = 0;
				duration = 0;
			}
			startTime = System.currentTimeMillis();
			clickCount++;

			break;
		case MotionEvent.ACTION_UP:
			// Trace: down at 0, up at 80 (duration 80); down at 200 passes the timeout check
			// (200−0−80=120) and makes clickCount 2; up at 260 adds 60, giving 140.
			long time = System.currentTimeMillis() - startTime;
			duration = duration + time;

			// A quick double tap opens the main screen
			if (clickCount == 2) {

				// The limit applies to the sum of both press lengths, not to the gap between taps.
				if (duration <= 300) {

					Intent startMain = new Intent(this, MainActivity.class);

					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(startMain);

					// onDestroy then removes the overlay and releases the camera.
					stopSelf();
				}

				clickCount = 0;

				duration = 0;
			}

			break;
		case MotionEvent.ACTION_MOVE:
			// Any move cancels the tap sequence.
			duration = 0;
			clickCount = 0;

			// Centres the window under the finger. Example: a 120×160 view at raw (500,800) moves
			// to (440,720).
			overlayMove(X - (v.getWidth() / 2), Y - (v.getHeight() / 2));
			break;
		}
		// Returning true consumes the event, so the later events of the gesture keep arriving.
		return true;
	}

	
	/**
	 * Taps counted in the current double-tap attempt; reset to 0 after the second up or on a move.
	 */
	private int clickCount = 0;
	/**
	 * Returned from onBind. Each setter stores the value, then applies it to the live preview.
	 * Callers need surfaceChanged to have run first, so parameters and mSurfaceView are set.
	 */
	public class CameraServiceBinder extends Binder implements ICameraService {
		@Override
		public void setCameraWidth(int width) {
			DatabaseManager.setData("popupWidth", width);
			ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
			params.width = width;
			mSurfaceView.setLayoutParams(params);
		}

		@Override
		public void setCameraHeight(int height) {
			DatabaseManager.setData("popupHeight", height);
			ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
			params.height = height;
			mSurfaceView.setLayoutParams(params);
		}

		@Override
		public void setCameraZoom(int zoom) {
			// A zoom above the camera maximum is ignored and not stored.
			if (zoom <= parameters.getMaxZoom()) {
				DatabaseManager.setData("popupZoom", zoom);
				parameters.setZoom(zoom);
				mCamera.setParameters(parameters);
			} 
		}
	}
	/**
	 * Builds a VID_<timestamp>.mp4 path in SideWalkBuddy_media under the external storage root,
	 * creating the folder if needed. Returns null when the folder can't be made or the type isn't
	 * video.
	 */
	private File getOutputMediaFile(int type){
        // To be safe, you should check that the SDCard is     mounted
        // using Environment.getExternalStorageState() before doing this.

        String root_sd = Environment.getExternalStorageDirectory().toString();
            File dir = new File(root_sd+"/SideWalkBuddy_media" );
     // Create the storage directory if it does not exist
        if (! dir.exists()){
            if (! dir.mkdirs()){
                Log.e("error", "Failed to create storage directory.");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.UK).format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_VIDEO){
            mediaFile = new File(Environment.getExternalStorageDirectory()+"/SideWalkBuddy_media" + "/"+"VID_"+ timeStamp + ".mp4");
            String filePath=mediaFile.getAbsolutePath();
            // Asks the media scanner to index the path so other apps can list it; the callback
            // only logs.
            MediaScannerConnection.scanFile(this,
			          new String[] { filePath }, null,
			          new MediaScannerConnection.OnScanCompletedListener() {
			       @Override
			       public void onScanCompleted(String path, Uri uri) {
			          	  Log.e("-------","scan complet");
			           }
			      });
        } else {
            return null;
        }

        return mediaFile;
    }

	/**
	 * The MediaRecorder call order is fixed: unlock the camera before setCamera, set sources
	 * before setProfile, and set output and preview before prepare. Hint 90 matches the portrait
	 * preview. Returns false when the media folder can't be made.
	 */
	protected boolean prepareForVideoRecording() {
	        // Initialize video camera
	        
	           mCamera.unlock(); 
	           mr = new MediaRecorder();
	           mr.setOrientationHint(90);
	           mr.setCamera(mCamera);

	           // Set sources
	           mr.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
	           mr.setVideoSource(MediaRecorder.VideoSource.CAMERA);
	           // Set a CamcorderProfile
	           mr.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));

	     

	           // Set the output file and the preview output
	           File videoFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
	           if (videoFile == null) {
	        	   return false;
	           }
	           mr.setOutputFile(videoFile.toString());


	           // The recorder previews into the overlay's own surface.
	           mr.setPreviewDisplay(mSurfaceView.getHolder().getSurface());

	        return true;
	    }

		/**
		 * Needs mr set by prepareForVideoRecording. On failure it releases the recorder itself, so
		 * the caller's later releaseMediaRecorder finds mr null and does nothing.
		 */
		protected boolean prepareMediaRecorder() {
		      
				       // Prepare configured MediaRecorder
				        try {
				        	
				            mr.prepare();
				        } catch (IllegalStateException e) {
				            Log.e("ere", "IllegalStateException when preparing MediaRecorder "+e.getMessage() );
				               e.getStackTrace();
				            releaseMediaRecorder();
				            return false;
				        } catch (IOException e) {
				            Log.e("ere", "IOException when preparing MediaRecorder "+e.getMessage() );
				              e.getStackTrace();
				            releaseMediaRecorder();
				            return false;
				        }
				        return true;
			
			          }
		 
			/**
			 * The null check makes repeated calls harmless. When mr is set, mCamera must not be
			 * null, since lock hands the camera back to this process for preview.
			 */
			private void releaseMediaRecorder() {
			    if (mr != null) {
			        mr.reset();   // clear recorder configuration
			        mr.release(); // release the recorder object
			        mr = null;
			        mCamera.lock();           // lock camera for later use
			    }
			}
			 
			

				// The user's ringer mode while a recording keeps the phone silent, else -1.
				private int ringerMode = -1;

				private void silentsound() {
					AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					// The current mode is saved before silencing so ringsound can put it back.
					ringerMode = am.getRingerMode();
					am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				}
				private void ringsound() {
					AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					// Because of the -1 guard, the mode is restored once for each silentsound, and
					// a call with nothing saved changes nothing.
					if (ringerMode != -1) {
						am.setRingerMode(ringerMode);
						ringerMode = -1;
					}
				}
		
	

}
