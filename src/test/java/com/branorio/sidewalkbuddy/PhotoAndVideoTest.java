/*
 * Checks photo capture and video recording in the premium window and in the photo and video
 * windows. Results are read from the media folder on external storage, the media-scanner shadow,
 * the buttons' background resources, the audio manager's ringer mode and the toasts. Helpers set
 * up the same device state for each window: a back camera from Overlays.start, a high-quality
 * camcorder profile and a vibrate ringer. Recording is expected to switch the ringer to silent and
 * to put the user's mode back when it stops, fails or the service is destroyed.
 */
package com.branorio.sidewalkbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

/** The premium floating window, and the photo and video windows that the main screen starts. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAndVideoTest {
	private final AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

	/**
	 * Filters the media folder by name; listFiles returns null when the folder is missing or is
	 * not a directory, and that counts here as no files.
	 */
	private static File[] media(String prefix, String suffix) {
		File dir = new File(Environment.getExternalStorageDirectory(), "SideWalkBuddy_media");
		File[] files = dir.listFiles((d, name) -> name.startsWith(prefix) && name.endsWith(suffix));
		return files == null ? new File[0] : files;
	}

	/**
	 * Returns the drawable resource id the button's background was created from, which tells the
	 * record and stop states apart.
	 */
	private static int backgroundOf(int buttonId) {
		return shadowOf(((Button) Overlays.window().findViewById(buttonId)).getBackground()).getCreatedFromResId();
	}

	private static boolean scannedVideo() {
		for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
			// Accepts a name made of VID_, eight digits, an underscore, six digits and .mp4 inside
			// the media folder; any one such scanned path is enough.
			if (path.matches(".*/SideWalkBuddy_media/VID_\\d{8}_\\d{6}\\.mp4")) {
				return true;
			}
		}
		return false;
	}

	/** A phone has a high-quality profile. */
	private static void addHighQualityProfile() {
		// Registered for camera 0, the id Overlays.start gives the back camera.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
				ShadowCamcorderProfile.createProfile(30, 2, 3, 2, 1000000, 30, 640, 480, 3, 96000, 44100, 1));
	}

	/** A recorder whose prepare fails, as when the phone's encoder is taken. */
	@Implements(MediaRecorder.class)
	public static class FailingRecorder extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void prepare() {
			throw new IllegalStateException("encoder taken");
		}
	}

	private void videoCannotStart(Class<? extends Service> serviceClass) {
		Service service = Overlays.start(serviceClass);
		addHighQualityProfile();
		// Vibrate rather than silent, so the test can tell the user's mode apart from the silent
		// mode that recording sets.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		Overlays.click(R.id.btn_video);
		// A failure is expected to show this toast and leave the button and the ringer as they
		// were before the click.
		assertEquals("Sorry: couldn't start video", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.video_btn, backgroundOf(R.id.btn_video));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		service.onDestroy();
	}

	/** Records, as the video button of either window does, while the user's phone is on vibrate. */
	private void recordAndStop(int buttonId) {
		addHighQualityProfile();
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		Overlays.click(buttonId);
		assertTrue(scannedVideo());
		// While recording, the ringer is expected to be silent and the button to show the stop
		// background.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertEquals(R.drawable.window_btn, backgroundOf(buttonId));
		Overlays.click(buttonId);
		assertEquals(R.drawable.video_btn, backgroundOf(buttonId));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
	}

	private void destroyedWhileRecording(Class<? extends Service> serviceClass) {
		Service service = Overlays.start(serviceClass);
		addHighQualityProfile();
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		Overlays.click(R.id.btn_video);
		// Taken before onDestroy so the recorder's shadow can still be checked afterwards.
		MediaRecorder recorder = ReflectionHelpers.getField(service, "mr");
		service.onDestroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
	}

	@Test
	public void thePhotoButtonFlashesThenSavesAJpeg() {
		Overlays.start(CameraForPremium.class);
		Overlays.click(R.id.btn_photo);
		// No JPEG right after the click; the file appears only once the main looper runs its
		// queued work.
		assertEquals(0, media("IMG_", ".jpg").length);
		long start = System.nanoTime();
		shadowOf(Looper.getMainLooper()).idle();
		// A real-time bound of two seconds: the save must not wait on the wall clock.
		assertTrue(System.nanoTime() - start < 2_000_000_000L);
		assertEquals(1, media("IMG_", ".jpg").length);
	}

	@Test
	public void theVideoButtonRecordsSilentlyAndLeavesTheUsersRingerModeAtDestroy() {
		CameraForPremium service = Overlays.start(CameraForPremium.class);
		recordAndStop(R.id.btn_video);
		service.onDestroy();
		// After destroy, the ringer is expected to stay at the user's vibrate mode.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
	}

	@Test
	public void thePhotoWindowSavesAJpeg() {
		Overlays.start(TakePhotosCameraService.class);
		long start = System.nanoTime();
		Overlays.click(R.id.btn_take_pic);
		assertTrue(System.nanoTime() - start < 2_000_000_000L);
		assertEquals(1, media("IMG_", ".jpg").length);
	}

	@Test
	public void theVideoWindowRecordsSilently() {
		Overlays.start(TakeVideoCameraService.class);
		recordAndStop(R.id.btn_video);
	}

	@Test
	public void destroyingAVideoWindowWhileRecordingFinishesTheVideo() {
		destroyedWhileRecording(CameraForPremium.class);
		// Runs once for each video-capable service within one test.
		destroyedWhileRecording(TakeVideoCameraService.class);
	}

	@Test
	public void withoutStorageNeitherVideoButtonStartsARecording() throws IOException {
		File storage = Environment.getExternalStorageDirectory();
		// Replaces the external storage directory with a plain file, so the media folder cannot be
		// created under it; the assert makes sure both steps succeeded.
		assertTrue(storage.delete() && storage.createNewFile());
		videoCannotStart(CameraForPremium.class);
		videoCannotStart(TakeVideoCameraService.class);
	}

	@Test
	@Config(shadows = FailingRecorder.class)
	public void thePremiumVideoButtonShowsAToastWhenTheRecorderFails() {
		videoCannotStart(CameraForPremium.class);
	}
}
