/*
 * Records mono 16-bit PCM from the default audio source on a background thread and passes each
 * filled buffer to a callback. start reads "sample_rate" from key=value params, with 16000 as
 * default. It starts an AudioRecord at the platform minimum buffer size, then the reader thread.
 * stop only sets STATE_INIT under the object lock, and the thread then stops and releases its
 * recorder.
 */
package com.fenletro.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.fenletro.util.MLog;
import com.fenletro.util.MParameters;

public class MMic {
	static final int STATE_INIT = 0;
	static final int STATE_START = 1;

	static final int DEFAULT_SAMPLE_RATE = 16000;
	/**
	 * Bytes per read: 2048 bytes of 16-bit mono is 1024 samples, 64 ms at 16000 Hz.
	 */
	static final int DEFAULT_BUFFER_SIZE = 2048;

	interface Callback {
		public void onMicFrame(final byte[] buf, int size);
	}

	Callback mCallback = null;

	AudioRecord mAudioRecord = null;
	byte[] mRecordBuf = null;
	int mState = STATE_INIT;

	MParameters mParam = new MParameters();

	public int start(Callback callback, final String params) {
		MLog.i("start:" + params);

		mCallback = callback;
		// stop sets INIT and the new recorder then replaces mAudioRecord, so an old thread leaves
		// on either check.
		if (mState > STATE_INIT) {
			stop();
		}

		mParam.unflatten(params);

		int sampleRate = mParam.getInt("sample_rate", DEFAULT_SAMPLE_RATE);
		int minSize = AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
				sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minSize);

		mRecordBuf = new byte[DEFAULT_BUFFER_SIZE];
		mAudioRecord.startRecording();
		// The thread keeps its own recorder and buffer, so a later start does not hand it the new
		// ones.
		final AudioRecord audioRecord = mAudioRecord;
		final byte[] recordBuf = mRecordBuf;
		Thread thAudioRecord = new Thread("audio_record_thread") {
			@Override
			public void run() {
				// The loop runs until stop sets STATE_INIT, a later start replaces the recorder or a
				// read fails; the thread then stops and releases its recorder itself.
				while (mState == STATE_START && audioRecord == mAudioRecord) {
					int nRlCount = audioRecord.read(recordBuf, 0,
							DEFAULT_BUFFER_SIZE);
					if (nRlCount > 0) {
						// stop takes the same lock, so once stop returns no frame from this thread
						// reaches the callback.
						synchronized (MMic.this) {
							if (mState == STATE_START && audioRecord == mAudioRecord) {
								mCallback.onMicFrame(recordBuf,
										DEFAULT_BUFFER_SIZE);
							}
						}
					} else {
						MLog.e("fail when mAudioRecord.read");
						break;
					}
				}
				audioRecord.stop();
				audioRecord.release();
			}
		};
		// Set before the thread starts so the loop condition holds on its first check.
		mState = STATE_START;
		thAudioRecord.start();
		return 0;
	}

	public int stop() {
		MLog.i("stop");
		if (mState != STATE_INIT) {
			synchronized (this) {
				mState = STATE_INIT;
			}
		}
		return 0;
	}

	public int ctrl(String method, String params) {
		MLog.i("ctrl( method: " + method + ", params: " + params + " )");
		return 0;
	}
}
