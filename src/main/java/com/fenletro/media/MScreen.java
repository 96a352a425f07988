/*
 * Shows RGBA frames on a SurfaceView by drawing them through the surface holder's canvas. start
 * and stop keep a set of active channel ids and switch between the init and started states.
 * writeSample accepts frames only while started, copies each into a bitmap and draws it scaled to
 * the view. Surface creation and surface change both notify the Callback given to the constructor.
 */
package com.fenletro.media;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenletro.util.MLog;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class MScreen implements SurfaceHolder.Callback {
	static final int STATE_INIT = 0;
	static final int STATE_START = 1;
	
	SurfaceView mSurfaceView = null;
	SurfaceHolder mSurfaceHolder = null;
	Canvas mCanvas = null;
	
	int mWidth = 0;
	int mHeight = 0;
	ByteBuffer mByteBuffer = null;
	Bitmap mBitmap = null;
	/**
	 * Used as a set of started channel ids: start(1), start(2), stop(1) leaves the state started,
	 * and only stop(2) returns it to init; starting the same id twice counts once.
	 */
	HashMap<Integer, Integer> mHashMapChlId = new HashMap<Integer, Integer>();
	int mState = STATE_INIT;
	
	interface Callback {
		void onScreenSizeChange();	
	}
	
	Callback mCallback = null;

	@SuppressLint("UseSparseArrays")
	public MScreen(SurfaceView surfaceView, Callback callback) {
		mSurfaceView = surfaceView;
		mCallback = callback;
		mSurfaceHolder = surfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
	}
	
	public int start(int chl_id, String params) {
		MLog.i("start( chl_id: " + chl_id + ", params: " + params + " )");
		
		mHashMapChlId.put(chl_id, chl_id);
		mState = STATE_START;
		
		return 0;
	}
	
	public int stop(int chl_id) {
		MLog.i("stop( chl_id: " + chl_id + " )");
		
		mHashMapChlId.remove(chl_id);
		
		if (mHashMapChlId.size() == 0)
			mState = STATE_INIT;
		
		return 0;
	}
	
	public int ctrl(String method, String params) {
		MLog.i("ctrl( method: " + method + ", params: " + params + " )");
		
		return 0;
	}

	/**
	 * buf is expected to hold width×height×4 bytes in the bitmap's ARGB_8888 memory order, e.g.
	 * 307200 for 320×240; a longer buf makes put throw. The buffer and bitmap are reallocated only
	 * on a size change.
	 */
	int writeSample(int chl_id, byte[] buf, int width, int height) {
		if (mState != STATE_START) {
			MLog.e("invalid state");
			return -1;
		}
		if (width == 0 || height == 0) {
			MLog.e("invalid param");
			return -1;
		}
		if (width != mWidth || height != mHeight) {
			mWidth = width;
			mHeight = height;
			
			mByteBuffer = ByteBuffer.allocate(mWidth * mHeight * 4);
			mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		}
		
		mByteBuffer.position(0);
		mByteBuffer.put(buf);
		mByteBuffer.position(0);
		
		mBitmap.copyPixelsFromBuffer(mByteBuffer);
		
		// When no canvas can be locked, the frame is dropped and 0 is returned rather than an
		// error.
		mCanvas = mSurfaceHolder.lockCanvas();
		if (mCanvas == null) {
			MLog.e("mCanvas not ready");
			return 0;
		}
		// A null source rect draws the whole bitmap, scaled to the view's current size.
		mCanvas.drawBitmap(mBitmap, null, new Rect(0, 0, mSurfaceView.getWidth(), mSurfaceView.getHeight()), null);
		mSurfaceHolder.unlockCanvasAndPost(mCanvas);
		
		return 0;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		mCallback.onScreenSizeChange();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCallback.onScreenSizeChange();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
