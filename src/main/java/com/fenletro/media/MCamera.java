/*
 * Opens an Android camera and sets the size and turn of its preview. It hands each preview frame
 * to a callback, with the frame size and a rotation in quarter turns. start stores the JSON
 * parameters, moves to STATE_START and calls startPreview. When display is enabled, opening waits
 * until surfaceCreated marks the surface ready. stopPreview releases the camera and drops back to
 * STATE_START, so a new surface or a ctrl call can reopen it, while stop returns to STATE_INIT.
 * One preview buffer is queued with the camera and queued again after each delivered frame.
 */
package com.fenletro.media;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenletro.util.MLog;
import com.fenletro.util.MParameters;

import java.io.IOException;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class MCamera implements Camera.PreviewCallback, SurfaceHolder.Callback {
	/**
	 * mState goes from INIT to START in start, to PREVIEW once the camera is previewing, back to
	 * START in stopPreview and to INIT in stop.
	 */
	static final int STATE_INIT = 0;
	static final int STATE_START = 1;
	static final int STATE_PREVIEW = 2;

	/**
	 * Fixed sensor angles used by getRotation. The manufacturer-specific front value replaces the
	 * reported orientation on matching devices, and the other two apply before Gingerbread.
	 */
	static final int DEFAULT_DEGREE_FRONT = 0;
	static final int DEFAULT_DEGREE_FRONT_HTC = 270;
	static final int DEFAULT_DEGREE_BACK = 90;

	SurfaceHolder mSurfaceHolder = null;
	boolean mEnableDisplay = false;

	interface Callback {
		public void onCameraFrame(final byte[] buf, int width, int height,
				int rotation);
	}

	Callback mCallback = null;

	/**
	 * Filled by the constructor's scan: when several cameras face the same way, the last index
	 * found wins, and both ids stay 0 if none is found.
	 */
	int mCameraCounts = 0;
	int mCameraIdFront = 0;
	int mCameraIdBack = 0;
	int mCameraId = 0;
	Camera mCamera = null;
	/**
	 * Quarter turns 0 to 3 from getRotation, passed with every frame.
	 */
	int mRotation = 0;

	int mWidth = 0;
	int mHeight = 0;

	/**
	 * The size actually chosen from the camera's list, which can differ from the requested mWidth
	 * by mHeight.
	 */
	int mPreviewWidth = 0;
	int mPreviewHeight = 0;

	byte[] mPreviewBuf = null;
	boolean mSurfaceReady = false;
	int mState = STATE_INIT;

	JSONObject mJsonObjParam = null;

	Activity mActivity = null;

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public MCamera(SurfaceView video_preview, boolean enable) {
		mEnableDisplay = enable;
		// Without display, no surface callback is registered, so startPreview opens the camera at
		// once instead of waiting for surfaceCreated.
		if (mEnableDisplay) {
			mSurfaceHolder = video_preview.getHolder();
			mSurfaceHolder.addCallback(this);
			mSurfaceHolder.setFormat(PixelFormat.RGB_888);

		}

		// Before Gingerbread the count and ids stay 0 and startPreview falls back to
		// Camera.open().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			mCameraCounts = Camera.getNumberOfCameras();
			for (int i = 0; i < mCameraCounts; i++) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);

				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					mCameraIdFront = i;
				} else {
					mCameraIdBack = i;
				}
			}
		}
	}

	/**
	 * A second start first stops the running session. A JSON parse error is only printed, and the
	 * result is 0 whatever startPreview returns.
	 */
	public int start(Activity activity, Callback callback, final String params) {
		MLog.i("create:" + params);
		mCallback = callback;
		if (mState > STATE_INIT) {
			stop();
		}

		mActivity = activity;

		try {
			mJsonObjParam = new JSONObject(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mState = STATE_START;
		// If display is on and the surface is not ready yet, this does nothing. mState stays
		// STATE_START, so surfaceCreated opens the camera later.
		startPreview();

		return 0;
	}

	public int stop() {
		MLog.i("destroy");
		if (mState != STATE_INIT) {
			stopPreview();
			mActivity = null;
			mState = STATE_INIT;
		}

		return 0;
	}

	/**
	 * Any ctrl call reopens the camera, which recomputes rotation and preview size. A "front" value
	 * in params, in MParameters' key=value form, first chooses the camera; the method is ignored.
	 */
	public int ctrl(String method, String params) {
		MParameters param = new MParameters();
		param.unflatten(params);
		try {
			// A params string without "front" keeps the current JSON value, which is 0 if it was
			// never set.
			mJsonObjParam.put("front", param.getInt("front", mJsonObjParam.optInt("front")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// When no preview is running, the new choice only takes effect on the next startPreview.
		if (mState == STATE_PREVIEW) {
			stopPreview();
			startPreview();
		}
		return 0;
	}

	int startPreview() {
		MLog.i("startPreview");

		if (!mEnableDisplay || mSurfaceReady) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				// Any "front" value other than 1 selects the back camera.
				if (mJsonObjParam.optInt("front") == 1) {
					mCameraId = mCameraIdFront;
				} else {
					mCameraId = mCameraIdBack;
				}
				mCamera = Camera.open(mCameraId);
			} else {
				mCamera = Camera.open();
				if (mCamera == null) {
					MLog.e("fail when Camera.open");
					return -1;
				}

				if (mJsonObjParam.optInt("front") == 1) {
					Camera.Parameters p = mCamera.getParameters();
					// Without camera ids, the front camera is asked for through a raw parameter on
					// the already opened camera.
					p.set("camera-id", "2");
					mCamera.setParameters(p);
				}

			}
			if (mCamera != null) {
				int degrees;

				mRotation = getRotation();
				// setDisplayOrientation takes degrees, so quarter turns are multiplied by 90.
				degrees = mRotation * 90;
				mCamera.setDisplayOrientation(degrees);

				mWidth = mJsonObjParam.optInt("width") <= 0 ? 320
						: mJsonObjParam.optInt("width");
				mHeight = mJsonObjParam.optInt("height") <= 0 ? 320
						: mJsonObjParam.optInt("height");
				int dstWidth = 0, dstHeight = 0, dstArea = 0;
				int maxWidth = 0, maxHeight = 0, maxArea = 0;

				// At a quarter or three-quarter turn, the target width and height swap before
				// sizes are matched; a request of 640x480 at rotation 1 becomes a 480x640 target.
				if (mRotation == 1 || mRotation == 3) {
					dstWidth = mHeight;
					dstHeight = mWidth;
				} else {
					dstWidth = mWidth;
					dstHeight = mHeight;
				}

				Camera.Parameters p = mCamera.getParameters();

				// 选取不小于目标尺寸的最小预览尺寸，没有则取最大尺寸
				String values = p.get("preview-size-values");
				// For a 320x320 target and the list 640x480,352x288,320x240, only 640x480 fits,
				// since each other height is under 320. For an 800x800 target nothing fits,
				// dstArea stays 0, and the largest, 640x480, is used.
				StringTokenizer tokenizer = new StringTokenizer(values, ",");
				while (tokenizer.hasMoreElements()) {
					String size = tokenizer.nextToken();
					int k = size.indexOf('x');
					if (k != -1) {
						String sw = size.substring(0, k);
						String sh = size.substring(k + 1);
						int tw = Integer.parseInt(sw);
						int th = Integer.parseInt(sh);
						int ta = tw * th;
						// dstArea of 0 means nothing fits yet. A later fitting size wins only if
						// strictly smaller, so ties keep the first listed.
						if (tw >= dstWidth && th >= dstHeight
								&& (dstArea == 0 || ta < dstArea)) {
							mPreviewWidth = tw;
							mPreviewHeight = th;
							dstArea = ta;
						}

						if (ta > maxArea) {
							maxWidth = tw;
							maxHeight = th;
							maxArea = ta;
						}
					}
				}

				if (dstArea == 0) {
					mPreviewWidth = maxWidth;
					mPreviewHeight = maxHeight;
				}

				p.setPreviewSize(mPreviewWidth, mPreviewHeight);

				MLog.i("mPreviewWidth = " + mPreviewWidth + ", mPreviewHeight = "
						+ mPreviewHeight);
				mCamera.setParameters(p);

				// Sized at 12 bits per pixel as in the default NV21 preview format; 640x480 needs
				// 460800 bytes.
				mPreviewBuf = new byte[mPreviewWidth * mPreviewHeight * 3 / 2];
				// With one queued buffer the camera drops frames while that buffer is out, until
				// onPreviewFrame queues it again.
				mCamera.addCallbackBuffer(mPreviewBuf);
				mCamera.setPreviewCallbackWithBuffer(this);

				if (mEnableDisplay) {
					try {
						mCamera.setPreviewDisplay(mSurfaceHolder);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				mCamera.startPreview();

				mState = STATE_PREVIEW;
			} else {
				MLog.e("fail when Camera.open");
				return -1;
			}
		}
		return 0;
	}

	int stopPreview() {
		MLog.i("stopPreview");

		if (mState == STATE_PREVIEW) {
			// Releasing frees the device so the next startPreview can open it again. Returning to
			// START lets surfaceCreated or ctrl reopen it.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;

			mState = STATE_START;
		}
		return 0;
	}

	/**
	 * Combines display rotation and sensor orientation into quarter turns. Front results are
	 * mirrored with (360 - x) % 360 and the back subtracts the display angle: back sensor 90 with
	 * ROTATION_90 gives (90-90+360)%360 = 0, and front sensor 270 with ROTATION_0 gives 270,
	 * mirrored to 90, returned as 1.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	int getRotation() {
		int degrees = 0;
		int rotation = 0;
		// Without an activity the display counts as ROTATION_0.
		if (mActivity != null) {
			rotation = mActivity.getWindowManager().getDefaultDisplay()
					.getRotation();
		}

		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		int result = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(mCameraId, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				result = (info.orientation + degrees) % 360;
				// On matching devices the reported sensor orientation is ignored.
				if (Build.MANUFACTURER.equalsIgnoreCase("htc")) {
					result = (degrees + DEFAULT_DEGREE_FRONT_HTC) % 360;
				}

				result = (360 - result) % 360;
			} else {
				result = (info.orientation - degrees + 360) % 360;
			}
		} else {
			if (mJsonObjParam.optInt("front") == 1) {
				result = (degrees + DEFAULT_DEGREE_FRONT) % 360;
				result = (360 - result) % 360;
			} else {
				result = (DEFAULT_DEGREE_BACK - degrees + 360) % 360;
			}
		}

		rotation = 0;
		// Degrees become quarter turns; a value outside these four cases returns 0.
		switch (result) {
		case 0:
			rotation = 0;
			break;
		case 90:
			rotation = 1;
			break;
		case 180:
			rotation = 2;
			break;
		case 270:
			rotation = 3;
			break;
		}
		return rotation;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		MLog.i("surfaceCreated");

		mSurfaceReady = true;

		// Before start, mState is INIT, so this only records that the surface is ready.
		if (mState == STATE_START) {
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		MLog.i("surfaceDestroyed");

		// The camera is released before its surface goes away. mState is left at START, so the
		// next surfaceCreated reopens it.
		if (mState == STATE_PREVIEW) {
			stopPreview();
		}

		mSurfaceReady = false;
	}

	@Override
	public void onPreviewFrame(byte[] buf, Camera camera) {
		// Frames after stopPreview or in another buffer are neither delivered nor queued again.
		if (mState == STATE_PREVIEW && buf == mPreviewBuf) {
			if (mCallback != null) {
				mCallback.onCameraFrame(buf, mPreviewWidth, mPreviewHeight,
						mRotation);
			}

			// The buffer is queued again as soon as the callback returns, so a callback must copy
			// any frame data it keeps.
			mCamera.addCallbackBuffer(buf);
		}
	}

}
