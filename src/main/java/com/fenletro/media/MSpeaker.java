/*
 * Plays 16-bit mono PCM through an AudioTrack in streaming mode. start lets writeSample through
 * and stop releases the track. writeSample builds a new track whenever the sample rate differs
 * from the last one, then writes the bytes.
 */
package com.fenletro.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fenletro.util.MLog;

public class MSpeaker {
	static final int STATE_INIT = 0;
	static final int STATE_START = 1;
	
	AudioTrack mAudioTrack = null;
	int mSampleRates = 0;
	int mState = STATE_INIT;
	
	public MSpeaker() {
	}
	
	public int start(String params) {
		MLog.i("start( params: " + params + " )");
		
		mState = STATE_START;
		
		return 0;
	}
	
	public int stop() {
		MLog.i("stop()");
		
		mState = STATE_INIT;
		
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
		// With no track left, the next sample after a start creates one whatever its rate.
		mSampleRates = 0;
		
		return 0;
	}
	
	public int ctrl(String method, String params) {
		MLog.i("ctrl( method: " + method + ", params: " + params + " )");
		
		return 0;
	}

	int writeSample(byte[] sample, int sampleSize, int sampleRates) {
		// Samples that arrive outside the started state are dropped and reported as success.
		if (mState != STATE_START)
			return 0;
		
		if (mSampleRates != sampleRates) {
			// release the old track but stay in the started state
			if (mAudioTrack != null) {
				mAudioTrack.stop();
				mAudioTrack.release();
				mAudioTrack = null;
			}
			
			mSampleRates = sampleRates;
			// The track buffer is the minimum size reported for this rate and format.
			int bufSize = AudioTrack.getMinBufferSize(mSampleRates, 
		             AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
	                mSampleRates, AudioFormat.CHANNEL_OUT_MONO,
	                AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
			mAudioTrack.play();
		}
		
		int rs = mAudioTrack.write(sample, 0, sampleSize);
		// write returns the number of bytes written or a negative error code; any result of zero
		// or less is reported as -1.
		if (rs <= 0) {
			MLog.e("fail when mAudioTrack.write");
			return -1;
		}
		
		return 0;
	}

}
