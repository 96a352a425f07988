/*
 * Wraps a native media engine reached through JNI and holds its handle as an int, where 0 means
 * none. create stores the callback and obtains the handle. Each other public call forwards to the
 * matching native method and returns -1 or null while there is no handle, and destroy frees the
 * handle and resets it to 0. onEvent posts the event to a Handler, so onMecEvent runs on that
 * Handler's looper thread, while onPack calls onMecPack directly on its caller's thread.
 */
package com.fenletro.media;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.fenletro.util.MCpu;
import com.fenletro.util.MLog;

public class Mec {
	int mJniMec;

	public interface Callback {
		public int onMecPack(MediaEnginePack pack);
		public int onMecEvent(MediaEngineEvent evt);
	}
	Callback mCallback = null;
	
	@SuppressLint("HandlerLeak")
	Handler mMecEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
	    	MediaEngineEvent evt = (MediaEngineEvent)msg.obj;
	    	mCallback.onMecEvent(evt);
        }
    };
   
    // Load the native library variant matching the CPU features
    static {
		int feature = new MCpu().getFeature();
		// ARMv7 with NEON loads jni_mmec_v7_neon, ARMv7 without NEON loads jni_mmec_v7_noneon, and
		// any other CPU loads jni_mmec; each mask comparison needs that feature bit to be set.
		if ((MCpu.ANDROID_CPU_ARM_FEATURE_ARMv7 & feature) == MCpu.ANDROID_CPU_ARM_FEATURE_ARMv7) {
			if ((MCpu.ANDROID_CPU_ARM_FEATURE_NEON & feature) == MCpu.ANDROID_CPU_ARM_FEATURE_NEON)
				System.loadLibrary("jni_mmec_v7_neon");
			else
				System.loadLibrary("jni_mmec_v7_noneon");
		}
		else
			System.loadLibrary("jni_mmec");
    }
    
	public Mec() {
	}
    /**
     * Returns the handle from native create; a result of 0 leaves every other wrapper returning -1
     * or null.
     */
    int create(Callback callback, String mediaEngineParams, String userParams) {
		MLog.i( "mediaEngineParams:" + mediaEngineParams +  ", userParams:" + userParams);
		mCallback = callback;
		mJniMec = create(mediaEngineParams, userParams);
		return mJniMec;
	}
	/**
	 * Native destroy runs only for a nonzero handle, so repeated calls do nothing beyond logging.
	 */
	public int destroy() {
		MLog.i( "destroy");
		if (mJniMec != 0)
			destroy(mJniMec);
		mJniMec = 0;
		return 0;
	}
	public int write(final MediaEnginePack pack) {
		return mJniMec == 0 ? -1 : write(mJniMec, pack);
	}
	public int message(int msg, int wparam, int lparam) {
		return mJniMec == 0 ? -1 : message(mJniMec, msg, wparam, lparam);
	}
	public int chlCreate(String params) {
		MLog.i( "chlCreate( " + params + " )");
		return mJniMec == 0 ? -1 : chlCreate(mJniMec, params);
	}
	public int chlDestroy(int chl_id) {
		MLog.i( "chlDestroy( " + chl_id + " )");
		return mJniMec == 0 ? -1 : chlDestroy(mJniMec, chl_id);
	}
	public MediaEngineEvent ctrl(int chl_id, String method, String params) {
		return mJniMec == 0 ? null : ctrl(mJniMec, chl_id, method, params);
	}
	public int onEvent(int jni_mec, MediaEngineEvent evt) {
		Message newmsg = mMecEventHandler.obtainMessage();
		newmsg.obj = evt;
		mMecEventHandler.sendMessage(newmsg);
		
		return 0;
	}
	public int onPack(int jni_mec, MediaEnginePack pack){
		return mCallback.onMecPack(pack);
	}
	private native int create(String mediaEngineParams, String userParams);
	private native int destroy(int jni_mec);
	private native int write(int jni_mec, MediaEnginePack pack);
	private native int message(int jni_mec, int msg, int wparam, int lparam);
	private native int chlCreate(int jni_mec, String params);
	private native int chlDestroy(int jni_mec, int chl_id);
	private native MediaEngineEvent ctrl(int jni_mec, int chl_id, String method, String params);
}
