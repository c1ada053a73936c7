package com.branorio.sidewalkbuddy;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.branorio.sidewalkbuddy.db.DatabaseManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Foreground-style service that floats a camera preview over other apps through a
 * TYPE_SYSTEM_ALERT window, with photo and video buttons. Preview size and zoom are persisted
 * under "popupWidth", "popupHeight" and "popupZoom".
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class CameraForPremium extends Service implements SurfaceHolder.Callback, OnTouchListener {
  // Declaring SurfaceView and related needed objects
  private SurfaceView mSurfaceView;
  private RelativeLayout mOverlay;
  private NotificationManager mNotificationManager;
  private SurfaceHolder mSurfaceHolder;
  private Camera mCamera;
  private LayoutParams params;
  private WindowManager wm;
  private boolean mPreviewRunning;
  // "started" makes sure the preview is only set up once for each surface
  private boolean started = false;
  private boolean videoRecordingOn = false;
  @Override
  public IBinder onBind(Intent intent) {
    return cameraServiceBinder;
  }

  private CameraServiceBinder cameraServiceBinder = new CameraServiceBinder();
  Button btn_photo, btn_video;
  LinearLayout lp_linear;
  RelativeLayout.LayoutParams lp;

  @Override
  public void onCreate() {
    super.onCreate();
    stopService(new Intent(getBaseContext(), WidgetCametaLauncherService.class));
    
    // Must run before createOverlay, because the surface callbacks read the stored popup size and
    // zoom from DatabaseManager.
    DatabaseManager.initialize(CameraForPremium.this);

    // mOverlay is still null in a fresh instance, so the overlay is always built here.
    createOverlay((mOverlay != null));
    createNotification();

  }

  private void createNotification() {

    mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    int icon = R.drawable.ic_notification;
    CharSequence tickerText = getString(R.string.notificationTickerText);
    long when = System.currentTimeMillis();

    Notification notification = new Notification(icon, tickerText, when);
    // FLAG_NO_CLEAR keeps the notification from being swiped away. Id 1 must match the cancel(1)
    // in onDestroy.
    notification.flags = Notification.FLAG_NO_CLEAR;
    Context context = getApplicationContext();
    CharSequence contentTitle = getString(R.string.notificationTitle);
    CharSequence contentText = getString(R.string.notificationDescription);

    Intent notificationIntent = new Intent(this, MainActivity.class);
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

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

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    
      /*Remove view from overlay*/  
      wm.removeView(mOverlay);
      mOverlay = null;
      mSurfaceView = null;
      mNotificationManager.cancel(1);
        // Gives the user's ringer mode back if a recording still kept it silent.
        ringsound();
    }

  /**
   * Returns the index of the last back-facing camera, or -1 if there is none. For example, with 0
   * back, 1 front and 2 back it returns 2.
   */
  private int getRearCameraId() {

    int rearCameraId = -1;

    Camera.CameraInfo camInfo = new Camera.CameraInfo();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
      return rearCameraId;
    int camNo = 0;
    for (camNo = 0; camNo < Camera.getNumberOfCameras(); camNo++) {
      Camera.getCameraInfo(camNo, camInfo);
      if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        rearCameraId = camNo;
      }
    }
    return rearCameraId;

  }

  public void surfaceCreated(SurfaceHolder holder) {
    // The camera is opened only once; -1 falls back to Camera.open(), the default back camera.
    if (mCamera == null) {
      int rearCameraId = getRearCameraId();
      if (rearCameraId == -1) {
        mCamera = Camera.open();
      } else {
        mCamera = Camera.open(rearCameraId);
      }
    }

  }

  /**
   * In landscape the stored portrait width and height are swapped, so a 120x160 popup becomes
   * 160x120. A NullPointerException, such as parameters or mCamera being null before setup or
   * after release, silently skips the change.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    try {
      if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        parameters.set("orientation", "portrait");
        parameters.set("rotation", 90);
        // Preview is stopped before setDisplayOrientation, which older API levels do not allow
        // while previewing.
        mCamera.stopPreview();
    
        /*change the preview orientation*/
    mCamera.setDisplayOrientation(90);
        parameters.setZoom(DatabaseManager.getData("popupZoom", 0));
        mCamera.setParameters(parameters);
        ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
        params.width = DatabaseManager.getData("popupWidth", 120);
        params.height = DatabaseManager.getData("popupHeight", 160);

        mSurfaceView.setLayoutParams(params);
        mCamera.startPreview();

      } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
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
    } catch (NullPointerException e) {
    }
  }

  private Parameters parameters;

  /**
   * Holds 10 until surfaceChanged reads the camera's real maximum zoom.
   */
  public static int maxZoom = 10;

  /**
   * Configures the preview only the first time for each surface; surfaceDestroyed clears started.
   * Resizing mSurfaceView triggers further surfaceChanged calls, which the started flag ignores. If
   * the camera is null, the NullPointerException leaves started false, so the next call retries.
   */
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	  try {
	  
		  /*Set up the preview only the first time the surface changes*/
    if (!started) {
      if (mPreviewRunning) {
        mCamera.stopPreview();
      }
      parameters = mCamera.getParameters();

      maxZoom = parameters.getMaxZoom();
      // Uses the first size the camera reports, whatever its aspect.
      Camera.Size cs = parameters.getSupportedPreviewSizes().get(0);
      parameters.setPreviewSize(cs.width, cs.height);
      mCamera.setDisplayOrientation(90);
      parameters.set("orientation", "portrait");
      parameters.set("rotation", 90);
      parameters.setZoom(DatabaseManager.getData("popupZoom", 0));
      mCamera.setParameters(parameters);

      final ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      final Display display = wm.getDefaultDisplay();
      // Default size is a tenth of the display, e.g. 108x192 on a 1080x1920 screen.
      params.width = DatabaseManager.getData("popupWidth", display.getWidth() / 10);
      params.height = DatabaseManager.getData("popupHeight", display.getHeight() / 10);
      mSurfaceView.setLayoutParams(params);

      try {
        mCamera.setPreviewDisplay(holder);
      } catch (IOException e) {
        e.printStackTrace();
      }
      mCamera.startPreview();
      mPreviewRunning = true;
      started = true;
    }
	  }catch (NullPointerException e) {
	}
  }

  public void surfaceDestroyed(SurfaceHolder holder) {
    if (mCamera != null) {
      mCamera.stopPreview();
      mCamera.setPreviewCallback(null);
      mCamera.release();
      mCamera = null;
    }
    mPreviewRunning = false;
    started = false;
  }

  private void createOverlay(boolean isCreated) {
    if (!isCreated) {
      // FLAG_NOT_FOCUSABLE with FLAG_NOT_TOUCH_MODAL lets touches and keys outside the overlay
      // reach the apps behind it.
      params = new LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
          WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
          PixelFormat.TRANSLUCENT);
      LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      mOverlay = (RelativeLayout) inflater.inflate(R.layout.camera_for_premium, null);
      btn_photo = (Button) mOverlay.findViewById(R.id.btn_photo);
      btn_video = (Button) mOverlay.findViewById(R.id.btn_video);

      surfaceview_wrap = (RelativeLayout) mOverlay.findViewById(R.id.surfaceview_wrap);

      // A 500 ms white flash; takePhoto runs only when it ends.
      fade = new AlphaAnimation(1.0f, 0.0f);
      fade.setDuration(500);
      fade.setAnimationListener(new AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
          surfaceview_wrap.setBackgroundColor(Color.WHITE);
          Log.e("--", "animation start");

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          surfaceview_wrap.setBackground(null);
          Log.e("--", "animation end");
          takePhoto();
        }
      });

      btn_photo.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View arg0) {
          // clickTime is shared with the video button, so any tap blocks photos for 1000 ms and
          // video toggling for 2000 ms.
          if (SystemClock.elapsedRealtime() - clickTime < 1000) {
            return;
          }
          clickTime = SystemClock.elapsedRealtime();
          
        	  // No photo while recording, since the camera is unlocked to the MediaRecorder.
        	  if(!videoRecordingOn)
        	  surfaceview_wrap.startAnimation(fade);
        }
      });

      btn_video.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View arg0) {
          if (SystemClock.elapsedRealtime() - clickTime < 2000) {
            return;
          }
          clickTime = SystemClock.elapsedRealtime();
          if (isRecording) {
            videoRecordingOn = false;
            // Recorder is stopped and released before the camera is locked back for preview and
            // photos.
            mr.stop(); // stop the recording
            releaseMediaRecorder(); // release the MediaRecorder object
            mCamera.lock(); // take camera access back from MediaRecorder
            ringsound();
            // inform the user that recording has stopped
            btn_video.setBackground(getResources().getDrawable(R.drawable.video_btn));
            isRecording = false;
          } else {
            // MediaRecorder needs setup, then prepare(), then start(), in that order.
            if (prepareForVideoRecording() && prepareMediaRecorder()) {
              videoRecordingOn = true;
              // Camera is available and unlocked, MediaRecorder is prepared,
              // now you can start recording

              mr.start();

              // inform the user that recording has started

              btn_video.setBackground(getResources().getDrawable(R.drawable.window_btn));

              isRecording = true;

            } else {
              // prepare didn't work, release the camera
              releaseMediaRecorder();
              ringsound();
              // inform user
              Toast.makeText(CameraForPremium.this, "Sorry: couldn't start video", Toast.LENGTH_LONG).show();

            }
          }
        }
      });

      mSurfaceView = (SurfaceView) mOverlay.findViewById(R.id.surface_camera);

      mSurfaceView.setOnTouchListener(this);
      mSurfaceHolder = mSurfaceView.getHolder();
      mSurfaceHolder.addCallback(this);
      // Camera preview needs push buffers on old Android versions.
      mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
      wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      wm.addView(mOverlay, params);
    }
  }

  /*Move the overlay to x, y*/
  private void overlayMove(int x, int y) {
    if (params != null && wm != null && mOverlay != null) {
      // TOP|LEFT makes x and y absolute offsets from the screen's top-left corner.
      params.gravity = Gravity.TOP | Gravity.LEFT;
      params.x = x;
      params.y = y;
      wm.updateViewLayout(mOverlay, params);
    }
  }

  /*Time initiated for calculating time difference between actiondown and actionup*/
  private long startTime;
  private int clickCount = 0;
  private long duration;
  long clickTime = 0;

  /**
   * Two taps whose pressed times add up to 300 ms or less, e.g. 100 + 150 = 250, open MainActivity
   * and stop the service. A second press longer than the double-tap timeout after the first
   * release starts the count again. Any move resets the count.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    int leftdist = (int) event.getRawX();
    int topdist = (int) event.getRawY();

    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      v.bringToFront();
      if (clickCount == 1 && System.currentTimeMillis() - startTime - duration > ViewConfiguration.getDoubleTapTimeout()) {
        clickCount = 0;
        duration = 0;
      }
      startTime = System.currentTimeMillis();
      ++clickCount;
      break;
    case MotionEvent.ACTION_UP:
      long time = System.currentTimeMillis() - startTime;
      duration = duration + time;
      if (clickCount == 2) {
        if (duration <= 300) {
        
        	  /*Starting  main activity*/
          Intent intent = new Intent(this, MainActivity.class);
          // NEW_TASK is required to start an activity from a Service context.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
          this.stopSelf();
        }
        clickCount = 0;
        duration = 0;
      }
      break;
    case MotionEvent.ACTION_MOVE:
      duration = 0;
      clickCount = 0;
      // Centres the view under the finger. A touch at 500,800 on a 120x160 view places it at
      // 440,720.
      overlayMove(leftdist - (v.getWidth()) / 2, topdist - (v.getHeight()) / 2);
      break;
    }
    return true;
  }

  /**
   * The JPEG is written later in the callback, which first restarts the preview that takePicture
   * stops.
   */
  private void takePhoto() {

    PictureCallback pictureCB = new PictureCallback() {
      @Override
      public void onPictureTaken(byte[] data, Camera cam) {
        cam.startPreview();
        File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
        // When the media directory can't be created, the picture is dropped.
        if (pictureFile == null) {
          Log.e("error", "Couldn't create media file; check storage permissions?");
          return;
        }
        try {
          FileOutputStream fos = new FileOutputStream(pictureFile);
          try {
            fos.write(data);
          } finally {
            fos.close();
          }
        } catch (FileNotFoundException e) {
          Log.e("error", "File not found: " + e.getMessage());
          e.getStackTrace();
        } catch (IOException e) {
          Log.e("error", "I/O error writing file: " + e.getMessage());
          e.getStackTrace();
        }
      }
    };
    mCamera.takePicture(null, null, pictureCB);

  }

  public static final int MEDIA_TYPE_IMAGE = 1;

  /**
   * Builds SideWalkBuddy_media/IMG_<timestamp>.jpg on external storage and queues a gallery scan.
   * The timestamp has one-second resolution, so two files made in the same second share a name.
   * Locale.UK keeps the digits ASCII.
   */
  private File getOutputMediaFile(int type) {

    // To be safe, you should check that the SDCard is mounted
    // using Environment.getExternalStorageState() before doing this.
    String root_sd = Environment.getExternalStorageDirectory().toString();
    File dir = new File(root_sd + "/SideWalkBuddy_media");

    Log.e("-------", root_sd + "");

    // Create the storage directory if it does not exist
    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        Log.e("error", "Failed to create storage directory.");
        return null;
      }
    }

    // Create a media file name
    String timeStamp = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.UK).format(new Date());
    File mediaFile;
    if (type == MEDIA_TYPE_IMAGE) {
      mediaFile = new File(Environment.getExternalStorageDirectory() + "/SideWalkBuddy_media/IMG_"
          + timeStamp + ".jpg");

      // below snippet to update the gallery
      // from service to update the gallery
      String imagePath = mediaFile.getAbsolutePath();
      MediaScannerConnection.scanFile(this, new String[] { imagePath }, null,
          new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String arg0, Uri arg1) {
          Log.e("-------", "scan complet");
        }
      });

    } else {
      return null;
    }
    return mediaFile;

  }

  /**
   * Same as getOutputMediaFile but for VID_<timestamp>.mp4.
   */
  private File getOutputMediaFile_videos(int type) {

    // To be safe, you should check that the SDCard is mounted
    // using Environment.getExternalStorageState() before doing this.
    String root_sd = Environment.getExternalStorageDirectory().toString();

    File dir = new File(root_sd + "/SideWalkBuddy_media");

    // Create the storage directory if it does not exist
    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        Log.e("error", "Failed to create storage directory.");
        return null;
      }
    }

    // Create a media file name
    String timeStamp = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.UK).format(new Date());
    File mediaFile;
    if (type == MEDIA_TYPE_VIDEO) {
      mediaFile = new File(Environment.getExternalStorageDirectory() + "/SideWalkBuddy_media/VID_"
          + timeStamp + ".mp4");

      // below snippet to update the gallery
      // from service to update the gallery
      String imagePath = mediaFile.getAbsolutePath();
      MediaScannerConnection.scanFile(this, new String[] { imagePath }, null,
          new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String arg0, Uri arg1) {
          Log.e("-------", "scan complet");
        }
      });

    } else {
      return null;
    }
    return mediaFile;
  }

  private MediaRecorder mr;
  private boolean isRecording = false;

  /**
   * Mutes the ringer, which ringsound undoes when the recording ends. The camera must be unlocked
   * before setCamera. Sources must be set before setProfile, and the output file after it, or
   * MediaRecorder throws IllegalStateException. Returns false when the media folder can't be made.
   */
  protected boolean prepareForVideoRecording() {

    silentsound();

    mCamera.unlock();

    mr = new MediaRecorder();

    mr.setCamera(mCamera);

    mr.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
    mr.setVideoSource(MediaRecorder.VideoSource.CAMERA);
    mr.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));

    File videoFile = getOutputMediaFile_videos(MEDIA_TYPE_VIDEO);
    if (videoFile == null) {
      return false;
    }
    mr.setOutputFile(videoFile.toString());
    mr.setPreviewDisplay(mSurfaceView.getHolder().getSurface());

    return true;
  }

  // prepare the MediaRecorder with the outputFile
  protected boolean prepareMediaRecorder() {
    boolean isSuccess = false;
    try {
      mr.prepare();
      isSuccess = true;

    } catch (IllegalStateException e) {
      Log.e("ere", "IllegalStateException when preparing MediaRecorder " + e.getMessage());
      e.getStackTrace();
      releaseMediaRecorder();
    } catch (IOException e) {
      Log.e("ere", "IOException when preparing MediaRecorder " + e.getMessage());
      e.getStackTrace();
      releaseMediaRecorder();
    }
    return isSuccess;
  }

  /**
   * reset() comes before release(), and the camera is relocked so the Camera API can use it again.
   * With mr already null, a second call does nothing.
   */
  private void releaseMediaRecorder() {
    if (mr != null) {
      mr.reset(); // clear recorder configuration
      mr.release(); // release the recorder object
      mr = null;
      mCamera.lock(); // lock camera for later use
    }
  }

  AlphaAnimation fade;
  RelativeLayout surfaceview_wrap;

  private static final int MEDIA_TYPE_VIDEO = 1;

  // The user's ringer mode while a recording keeps the phone silent, else -1.
  private int ringerMode = -1;

  private void silentsound() {
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    ringerMode = audioManager.getRingerMode();
    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

  }

  private void ringsound() {
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    if (ringerMode != -1) {
      audioManager.setRingerMode(ringerMode);
      ringerMode = -1;
    }
  }

  /**
   * Each setter stores the value, then applies it to the live preview. Width and height are stored
   * as portrait values.
   */
  public class CameraServiceBinder extends Binder implements ICameraService {
    public void setCameraWidth(int value) {
      /*Set width of the actual preview*/
      Log.e("---", "width");
      DatabaseManager.setData("popupWidth", value);
      ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
      params.width = value;
      mSurfaceView.setLayoutParams(params);

    }

    @Override
    public void setCameraHeight(int value) {
      /*Set height of the actual preview*/
      Log.e("---", "height");
      DatabaseManager.setData("popupHeight", value);
      ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
      params.height = value;
      mSurfaceView.setLayoutParams(params);

    }

    @Override
    public void setCameraZoom(int value) {
      // Only zoom values up to the camera's maximum are stored and applied; larger ones are
      // ignored.
      if (value <= parameters.getMaxZoom()) {
        /*Set zoom*/
        DatabaseManager.setData("popupZoom", value);
        parameters.setZoom(value);
        mCamera.setParameters(parameters);

      }
    }

  }
}
