/*
 * Tests each device-side piece on its own under Robolectric, reading its package-visible fields.
 * The GL renderer must split a yuv 4:2:0 frame into Y, U and V planes and draw them. The surface
 * screen must take frames only while a channel is started. The camera must pick a preview size and
 * rotation index, the speaker must replace its track when the rate changes, and the microphone
 * must release its recorder.
 */
package com.fenletro.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Returns count bytes counting up from from, so bytes(8, 2) is {8, 9}. The known values show
	 * which slice of the input ended up in each plane.
	 */
	static byte[] bytes(int from, int count) {
		byte[] b = new byte[count];
		for (int i = 0; i < count; i++) {
			b[i] = (byte) (from + i);
		}
		return b;
	}

	@Test
	public void renderSplitsYuvPlanesAndDrawsThem() {
		MRender render = new MRender(new GLSurfaceView(context), () -> { });
		// An empty sample is refused with -1, and no Y buffer is allocated.
		assertEquals(-1, render.writeSample(1, new byte[0], 0, 2));
		assertNull(render.mYByteBuffer);

		// A 4x2 frame needs 4*2*3/2 = 12 bytes. Y takes the first 8 (0 to 7), then U and V take a
		// quarter of that each: 8,9 for U and 10,11 for V.
		assertEquals(0, render.writeSample(1, bytes(0, 12), 4, 2));
		assertArrayEquals(bytes(0, 8), render.mYByteBuffer.array());
		assertArrayEquals(bytes(8, 2), render.mUByteBuffer.array());
		assertArrayEquals(bytes(10, 2), render.mVByteBuffer.array());

		// The surface is created with null GL and config before the first draw, and creating it
		// must fill positionBuffer.
		render.onSurfaceCreated(null, null);
		assertNotNull(render.positionBuffer);
		render.onDrawFrame(null);
	}

	@Test
	public void screenTakesFramesOnlyWhileAChannelRuns() {
		MScreen screen = new MScreen(new SurfaceView(context), () -> { });
		// A 2x2 frame at 4 bytes per pixel, every byte 0x80, so any pixel reads back as
		// 0x80808080.
		byte[] frame = new byte[2 * 2 * 4];
		Arrays.fill(frame, (byte) 0x80);
		// No channel has been started yet, so the frame is refused with -1.
		assertEquals(-1, screen.writeSample(1, frame, 2, 2));

		screen.start(1, "");
		screen.start(2, "");
		// With channel 2 still running after 1 stops, channel 2's frames are still drawn.
		screen.stop(1);
		assertEquals(0, screen.writeSample(2, frame, 2, 2));
		assertEquals(0x80808080, screen.mBitmap.getPixel(1, 1));

		screen.stop(2);
		assertEquals(MScreen.STATE_INIT, screen.mState);
		// Once the last channel stops, the screen is back in STATE_INIT and frames are refused
		// again.
		assertEquals(-1, screen.writeSample(2, frame, 2, 2));
	}

	/**
	 * Registers camera 0 with the given facing and orientation, and sets its offered preview
	 * sizes. It then starts and stops an MCamera with params and returns it, so its choices during
	 * start can be read.
	 */
	static MCamera startCamera(int facing, int orientation, String params) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(0, info);
		Camera.open(0).getParameters().set("preview-size-values", "640x480,352x288,288x352,176x144");
		MCamera camera = new MCamera(null, false);
		camera.start(null, null, params);
		camera.stop();
		return camera;
	}

	@Test
	public void cameraPicksPreviewSizeAndRotationIndex() {
		// Of the offered sizes, only 640x480 and 352x288 are at least 320 wide and 240 high. The
		// smaller one, 352x288, is expected.
		MCamera camera = startCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 0, "{width:320,height:240}");
		assertEquals(0, camera.mRotation);
		assertEquals(352, camera.mPreviewWidth);
		assertEquals(288, camera.mPreviewHeight);

		// A quarter turn matches 240x320.
		camera = startCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90, "{width:320,height:240}");
		// Orientation 90 gives index 90/90 = 1. For 240x320, the sizes that fit are 288x352 and
		// 640x480, and 288x352 is expected.
		assertEquals(1, camera.mRotation);
		assertEquals(288, camera.mPreviewWidth);
		assertEquals(352, camera.mPreviewHeight);

		// No offered size covers 800x800, so the largest one, 640x480, is expected.
		camera = startCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 0, "{width:800,height:800}");
		assertEquals(640, camera.mPreviewWidth);
		assertEquals(480, camera.mPreviewHeight);

		// The front camera is mirrored: 90 becomes 270.
		camera = startCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 90, "{front:1}");
		// The mirrored 270 degrees gives index 270/90 = 3.
		assertEquals(3, camera.mRotation);
		// With no size asked for, the buffer holds one 640x480 yuv 4:2:0 frame: 640*480*3/2 =
		// 460800 bytes.
		assertEquals(640 * 480 * 3 / 2, camera.mPreviewBuf.length);
	}

	@Test
	public void speakerRecreatesItsTrackForANewRateAndDropsWhileStopped() {
		MSpeaker speaker = new MSpeaker();
		byte[] sample = new byte[320];
		// Before start, a write still returns 0 but creates no track, so the sample is dropped.
		assertEquals(0, speaker.writeSample(sample, sample.length, 8000));
		assertNull(speaker.mAudioTrack);

		speaker.start("");
		assertEquals(0, speaker.writeSample(sample, sample.length, 8000));
		android.media.AudioTrack track = speaker.mAudioTrack;
		// A second write at the same rate must reuse the existing track.
		speaker.writeSample(sample, sample.length, 8000);
		assertSame(track, speaker.mAudioTrack);
		// A new rate must replace the track with one built for 16000.
		speaker.writeSample(sample, sample.length, 16000);
		assertNotSame(track, speaker.mAudioTrack);
		assertEquals(16000, speaker.mAudioTrack.getSampleRate());

		// Stopped and started again, the same rate needs a new track.
		speaker.stop();
		speaker.start("");
		assertEquals(0, speaker.writeSample(sample, sample.length, 16000));
		assertEquals(16000, speaker.mAudioTrack.getSampleRate());
	}

	@Test
	public void micReleasesItsRecorderOnRestartAndOnAFailedRead() throws Exception {
		MMic mic = new MMic();
		mic.start((buf, size) -> { }, "");
		AudioRecord first = mic.mAudioRecord;
		// Starting again must release the first recorder. The test polls its state instead of
		// checking it at once.
		mic.start((buf, size) -> { }, "");
		MediaEngineTest.waitFor(() -> first.getState() == AudioRecord.STATE_UNINITIALIZED);

		// From here on, every read yields 0 bytes. The test expects the mic to release its current
		// recorder when that happens.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
				return 0;
			}
		});
		// This is the recorder from the second start, which the failed read must release.
		AudioRecord second = mic.mAudioRecord;
		MediaEngineTest.waitFor(() -> second.getState() == AudioRecord.STATE_UNINITIALIZED);
	}
}
