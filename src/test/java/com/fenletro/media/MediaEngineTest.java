/*
 * Drives the media engine inside the player activity from start to finish. Play channels read temp
 * files of raw yuv frames or WAV audio, and the data must reach the renderer or the speaker.
 * Camera and microphone channels publish bytes, which are counted through the "query" ctrl. Close
 * events, activity teardown, one-publisher refusal and unknown channel ids are also checked. Packs
 * and events arrive from the channels' reader threads, so waitFor polls while it idles the main
 * looper.
 */
package com.fenletro.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.valsavia.dwvideoplayer.R;
import com.valsavia.dwvideoplayer.ZxActivityPlayVideo;
import com.valsavia.util.HttpConnDate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The player screen's engine behind the licence check: the activity opens as the app does, its
 * refused engine is then given a native handle.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaEngineTest {
	/**
	 * Bytes in one 320x240 yuv/420p frame: 76800 Y, plus 19200 each for U and V, 115200 in all.
	 */
	static final int FRAME = 320 * 240 * 3 / 2;

	/**
	 * Kept so a test can drive the activity's lifecycle itself, as pause, stop and destroy do
	 * below.
	 */
	ActivityController<ZxActivityPlayVideo> controller;
	ZxActivityPlayVideo activity;
	MediaEngine engine;

	@Before
	public void open() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Back camera at id 0 and front camera at id 1, so a camera switch can be seen through the
		// last opened id.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		controller = Robolectric.buildActivity(ZxActivityPlayVideo.class).setup();
		activity = controller.get();
		engine = (MediaEngine) activity.findViewById(R.id.media_engine);
		// Gives the refused engine a nonzero handle, so its channel calls are carried out.
		engine.mMec.mJniMec = 1;
	}

	@After
	public void close() {
		// Destroying the engine also ends any channel reader threads still running, so they do not
		// reach the next test.
		engine.destroy();
	}

	// A file of frames of the 320x240 yuv/420p canvas; frame i holds Y, U and V bytes i, i+1, i+2.
	static File frames(int count) throws IOException {
		byte[] data = new byte[count * FRAME];
		for (int i = 0; i < count; i++) {
			int at = i * FRAME;
			// Y fills the first 4/6 of the frame (76800 bytes), U the next 1/6 and V the last 1/6.
			// For example, frame 2 holds 2, 3 and 4.
			java.util.Arrays.fill(data, at, at + FRAME * 4 / 6, (byte) i);
			java.util.Arrays.fill(data, at + FRAME * 4 / 6, at + FRAME * 5 / 6, (byte) (i + 1));
			java.util.Arrays.fill(data, at + FRAME * 5 / 6, at + FRAME, (byte) (i + 2));
		}
		File file = File.createTempFile("frames", ".yuv");
		file.deleteOnExit();
		Files.write(file.toPath(), data);
		return file;
	}

	// The channel parameters ZxActivityPlayVideo builds, on the given source.
	int play(File source) {
		// toURI gives a file: URL, which the engine opens as its source.
		return engine.channelCreate(activity,
				"{pic:{position:'stretch'},src:[{url:'" + source.toURI() + "'}],speaker:'true'}");
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 250 rounds, 20 ms apart, give about 5 s. Idling the main looper each round lets
		// callbacks posted from reader threads run. The final assert fails the test if the
		// condition never held.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void playsVideoFramesIntoTheRendererAndWavAudioOnTheSpeaker() throws Exception {
		// Neither an rtmp url nor a missing file can be opened as a source, so channel creation
		// returns -1 for both.
		assertEquals(-1, engine.channelCreate(activity, "{src:[{url:'rtmp://127.0.0.1/live'}]}"));
		assertEquals(-1, play(new File("/nonexistent/stream")));

		assertTrue(play(frames(3)) > 0);
		// In frames(3) only the last frame, index 2, has V bytes of 4, so this waits until the
		// third frame is in the renderer.
		waitFor(() -> engine.mMrender.mVByteBuffer != null && engine.mMrender.mVByteBuffer.get(0) == 4);
		assertEquals(320, engine.mMrender.mWidth);
		assertEquals(240, engine.mMrender.mHeight);
		// The last Y byte sits at offset 76799. A value of 2 there and a U byte of 3 show the
		// whole third frame was split correctly.
		assertEquals(2, engine.mMrender.mYByteBuffer.get(FRAME * 4 / 6 - 1));
		assertEquals(3, engine.mMrender.mUByteBuffer.get(0));

		byte[] wav = new byte[44 + 16000];
		java.nio.ByteBuffer head = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// A 44-byte header describes PCM, 1 channel, 8000 Hz, a byte rate of 16000, 2-byte blocks
		// and 16 bits, followed by 16000 data bytes, which is one second. The reader takes the
		// rate from offset 4 of the "fmt " chunk. It sends 2048-byte blocks, each followed by a
		// pause of about 128 ms.
		head.put("RIFF".getBytes()).putInt(wav.length - 8).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(16000);
		File file = File.createTempFile("tone", ".wav");
		file.deleteOnExit();
		Files.write(file.toPath(), wav);
		// The video channel closes at the end of its stream; the audio plays after it on the same
		// engine.
		waitFor(() -> engine.mMapChannel.isEmpty());
		assertTrue(play(file) > 0);
		waitFor(() -> engine.mMspeaker.mAudioTrack != null);
		// The track's rate must come from the sample_rates carried in the audio packs.
		assertEquals(8000, engine.mMspeaker.mAudioTrack.getSampleRate());
	}

	@Test
	public void statusLabelShowsTheBitrate() throws Exception {
		// At one frame per 40 ms, 40 frames keep the channel open for about 1.6 s while the label
		// is awaited.
		int chl = play(frames(40));
		waitFor(() -> engine.mTextViewStatus.getText().length() > 0);
		// The label must be a positive whole number with no leading zero, followed by kbps.
		assertTrue(engine.mTextViewStatus.getText().toString().matches("[1-9]\\d*kbps"));

		// The next display channel on the same engine drives the label in turn.
		engine.channelDestroy(chl);
		// Clearing the label means the next wait only passes once the new channel has written its
		// own value.
		engine.mTextViewStatus.setText("");
		play(frames(40));
		waitFor(() -> engine.mTextViewStatus.getText().length() > 0);
		assertTrue(engine.mTextViewStatus.getText().toString().matches("[1-9]\\d*kbps"));
	}

	@Test
	public void closeEventReachesTheActivityAndTearsTheChannelDown() throws Exception {
		// Routes the engine's events to the activity, which shows them to the user.
		engine.addCallback(activity);
		// Two frames end quickly, and the close event then removes the channel from the map.
		int chl = play(frames(2));
		waitFor(() -> engine.mMapChannel.isEmpty());
		assertFalse(HttpConnDate.pBar.isShowing());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("end of stream", shadowOf(error).getMessage());
		// The close event must also clear the channel whose bitrate the label shows.
		assertEquals(0, engine.mStatusChlId);
		// The channel is gone from the engine, so a query for it answers null.
		assertNull(engine.mMec.ctrl(chl, "query", ""));
		// The activity finishes only once the error dialog's positive button is pressed and the
		// main looper has run.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void destroyingTheActivityReleasesDialogChannelAndEngine() throws Exception {
		int chl = play(frames(40));
		// Taking the activity through its lifecycle alone must hide the progress dialog, destroy
		// the channel and stop the status timer.
		controller.pause().stop().destroy();
		assertFalse(HttpConnDate.pBar.isShowing());
		assertTrue(engine.mMapChannel.isEmpty());
		assertNull(engine.mMec.ctrl(chl, "query", ""));
		assertNull(engine.mTimerStatusRefresh);
	}

	// Opens a camera channel and creates the capture surface, which opens the camera.
	int publishCamera() {
		// A camera source asking for 320x240 opens a publish channel.
		int chl = engine.channelCreate(activity, "{src:[{url:'cam://',cam:{width:320,height:240}}]}");
		assertEquals(View.VISIBLE, engine.mSurfaceViewCapture.getVisibility());
		// The fake holder's callbacks are called here by hand; surfaceCreated is what opens the
		// camera.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(engine.mSurfaceViewCapture).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return chl;
	}

	static long totalBytes(Mec mec, int chl) throws Exception {
		// The query ctrl returns JSON whose total_bytes counts what was written to or read by the
		// channel.
		return new JSONObject(mec.ctrl(chl, "query", "").data).getLong("total_bytes");
	}

	@Test
	public void publishesCameraFramesAndMicrophoneBlocks() throws Exception {
		int cam = publishCamera();
		MCamera camera = engine.mMcamera;
		// Each preview callback must pass on one whole preview buffer. Two buffers make 2 * w * h
		// * 3/2 bytes, computed as a long.
		shadowOf(camera.mCamera).invokePreviewCallback(camera.mPreviewBuf);
		shadowOf(camera.mCamera).invokePreviewCallback(camera.mPreviewBuf);
		assertEquals(2L * camera.mPreviewWidth * camera.mPreviewHeight * 3 / 2, totalBytes(engine.mMec, cam));
		// A microphone channel is refused while the camera channel publishes.
		assertEquals(-1, engine.channelCreate(activity, "{src:[{url:'mic://'}]}"));
		engine.channelDestroy(cam);
		assertEquals(View.INVISIBLE, engine.mSurfaceViewCapture.getVisibility());

		int mic = engine.channelCreate(activity, "{src:[{url:'mic://'}]}");
		waitFor(() -> {
			try {
				long total = totalBytes(engine.mMec, mic);
				// The total must be a positive whole multiple of MMic.DEFAULT_BUFFER_SIZE, so the
				// mic must write whole buffers only.
				return total > 0 && total % MMic.DEFAULT_BUFFER_SIZE == 0;
			} catch (Exception e) {
				// BooleanSupplier cannot throw checked exceptions, so they are wrapped in
				// AssertionError.
				throw new AssertionError(e);
			}
		});
	}

	// Records the engine's ctrl calls on the way to the stand-in.
	static class RecordingMec extends Mec {
		/**
		 * Each entry has the form "chl_id method params".
		 */
		final List<String> calls = new ArrayList<String>();

		@Override
		public MediaEngineEvent ctrl(int chl_id, String method, String params) {
			calls.add(chl_id + " " + method + " " + params);
			return super.ctrl(chl_id, method, params);
		}
	}

	@Test
	public void tapSwitchesCameraAndChannelCtrlReachesCameraAndEngine() {
		RecordingMec mec = new RecordingMec();
		// This mec replaces the one given a handle in open, so it needs its own handle.
		mec.mJniMec = 1;
		engine.mMec = mec;
		int chl = publishCamera();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// Tapping the capture surface must switch from back camera 0 to front camera 1.
		engine.mSurfaceViewCapture.performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// Setting front=0 must reopen camera 0 and also pass the same call on to mec unchanged.
		engine.channelCtrl(chl, "set", "front=0");
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(chl + " set front=0", mec.calls.get(mec.calls.size() - 1));
	}

	@Test
	public void renderSizeChangeResizesTheCanvas() {
		RecordingMec mec = new RecordingMec();
		// This mec has no handle set. The call is recorded anyway, because recording comes before
		// the super call.
		engine.mMec = mec;
		// The 1x1 passed here is not what gets sent. The resize must carry the display view's own
		// size, on channel 0.
		engine.mMrender.onSurfaceChanged(null, 1, 1);
		assertEquals("0 canvas.resize {width:" + engine.mGLSurfaceViewDisplay.getWidth() + ",height:"
				+ engine.mGLSurfaceViewDisplay.getHeight() + "}", mec.calls.get(0));
		// The size must be nonzero, so the string above compares the view's real dimensions.
		assertTrue(engine.mGLSurfaceViewDisplay.getWidth() > 0);
	}

	@Test
	public void onePublisherAtATimeAndUnknownChannelsAreRefused() {
		int mic = engine.channelCreate(activity, "{src:[{url:'mic://'}]}");
		// The microphone channel becomes the engine's one publisher.
		assertEquals(mic, engine.mPublishChlId);
		engine.channelDestroy(mic);
		assertEquals(0, engine.mPublishChlId);
		// A second destroy of the same id, and a ctrl on it, must both be refused with -1.
		assertEquals(-1, engine.channelDestroy(mic));
		assertEquals(-1, engine.channelCtrl(mic, "set", ""));
	}

	@Test
	public void mecAnswersMinusOneWithoutANativeHandleOnceDestroyed() {
		Mec mec = new Mec();
		mec.mJniMec = 1;
		// The handle set above does not survive destroy. From then on every call answers -1, or
		// null for ctrl.
		mec.destroy();
		assertEquals(-1, mec.write(new MediaEnginePack()));
		assertEquals(-1, mec.message(0, 0, 0));
		assertEquals(-1, mec.chlCreate("{src:[{url:'data://'}]}"));
		assertEquals(-1, mec.chlDestroy(1));
		assertNull(mec.ctrl(1, "query", ""));
	}
}
