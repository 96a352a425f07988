package com.fenletro.media;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import com.fenletro.util.MLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the maker's native media engine libjni_mmec, which can't be had here: a Robolectric
 * shadow of Mec's native methods, not the engine. The licence check stays in force: create refuses
 * every key. Behind it (Mec.mJniMec set), a play channel reads its source url (file: or http:) and
 * hands it to Mec.onPack, a WAV source as "audio"/"pcm" packs at its sample rate, any other source
 * as raw video frames of the canvas type and size, 25 a second; the end of the stream or a read
 * error gives a "close" event. A publish channel (src data://) counts the bytes written to it.
 */
@Implements(Mec.class)
public class ShadowMec {
	static final int AUDIO_BLOCK_SIZE = 2048;
	static final int FRAME_INTERVAL_MS = 40;

	@RealObject
	Mec mMec;

	String mCanvasType = "yuv/420p";
	int mCanvasWidth = 320;
	int mCanvasHeight = 240;
	final AtomicInteger mLastChlId = new AtomicInteger();
	final Map<Integer, Chl> mChannels = new ConcurrentHashMap<Integer, Chl>();

	static class Chl {
		final AtomicLong mTotalBytes = new AtomicLong();
		InputStream mInput;
		Thread mReader;
		volatile boolean mStopped = false;
	}

	@Implementation
	protected int create(String mediaEngineParams, String userParams) {
		try {
			JSONObject canvas = new JSONObject(mediaEngineParams).optJSONObject("canvas");
			if (canvas != null) {
				mCanvasType = canvas.optString("type", mCanvasType);
				mCanvasWidth = canvas.optInt("width", mCanvasWidth);
				mCanvasHeight = canvas.optInt("height", mCanvasHeight);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// No licence key is valid here, so the engine never starts.
		return 0;
	}

	@Implementation
	protected int destroy(int jni_mec) {
		for (Integer chl_id : mChannels.keySet()) {
			chlDestroy(jni_mec, chl_id);
		}
		return 0;
	}

	@Implementation
	protected int write(int jni_mec, MediaEnginePack pack) {
		Chl chl = mChannels.get(pack.chl_id);
		if (chl == null) {
			return -1;
		}
		chl.mTotalBytes.addAndGet(pack.data.length);
		return 0;
	}

	@Implementation
	protected int message(int jni_mec, int msg, int wparam, int lparam) {
		return 0;
	}

	@Implementation
	protected int chlCreate(int jni_mec, String params) {
		Chl chl = new Chl();
		try {
			String src = new JSONObject(params).getJSONArray("src").getJSONObject(0).getString("url");
			if (!src.equals("data://")) {
				chl.mInput = new URL(src).openStream();
			}
		} catch (JSONException | IOException e) {
			MLog.e("fail when opening the source: " + e);
			return -1;
		}
		final int chl_id = mLastChlId.incrementAndGet();
		mChannels.put(chl_id, chl);
		if (chl.mInput != null) {
			chl.mReader = new Thread("mec_chl_" + chl_id) {
				@Override
				public void run() {
					play(chl_id, chl);
				}
			};
			chl.mReader.start();
		}
		return chl_id;
	}

	@Implementation
	protected int chlDestroy(int jni_mec, int chl_id) {
		Chl chl = mChannels.remove(chl_id);
		if (chl == null) {
			return -1;
		}
		chl.mStopped = true;
		if (chl.mReader != null) {
			chl.mReader.interrupt();
			try {
				chl.mInput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	@Implementation
	protected MediaEngineEvent ctrl(int jni_mec, int chl_id, String method, String params) {
		Chl chl = mChannels.get(chl_id);
		if (!"query".equals(method) || chl == null) {
			return null;
		}
		MediaEngineEvent evt = event("query", chl_id);
		evt.data = "{total_bytes:" + chl.mTotalBytes.get() + "}";
		return evt;
	}

	static MediaEngineEvent event(String type, int chl_id) {
		MediaEngineEvent evt = new MediaEngineEvent();
		evt.type = type;
		evt.chl = new MediaEngineChannel();
		evt.chl.id = chl_id;
		return evt;
	}

	// Runs on the channel's reader thread until the stream ends, fails or the channel is destroyed.
	void play(int chl_id, final Chl chl) {
		DataInputStream in = new DataInputStream(new FilterInputStream(chl.mInput) {
			@Override
			public int read() throws IOException {
				int b = super.read();
				chl.mTotalBytes.addAndGet(b < 0 ? 0 : 1);
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				chl.mTotalBytes.addAndGet(Math.max(n, 0));
				return n;
			}
		});
		MediaEngineEvent evt = event("close", chl_id);
		try {
			byte[] head = new byte[12];
			int n = readBlock(in, head);
			if (n == head.length && new String(head, 0, 4, "US-ASCII").equals("RIFF")) {
				playWav(chl_id, in);
			} else {
				playVideo(chl_id, in, Arrays.copyOf(head, n));
			}
			evt.code = "end of stream";
		} catch (IOException | InterruptedException e) {
			evt.status = -1;
			evt.code = "read error: " + e;
		}
		if (!chl.mStopped) {
			mChannels.remove(chl_id);
			mMec.onEvent(mMec.mJniMec, evt);
		}
	}

	void playWav(int chl_id, DataInputStream in) throws IOException, InterruptedException {
		int sampleRate = 0;
		int byteRate = 0;
		// Chunks up to "data": "fmt " holds the sample rate at 4 and the byte rate at 8.
		while (true) {
			byte[] id = new byte[4];
			in.readFully(id);
			int size = Integer.reverseBytes(in.readInt());
			if (new String(id, "US-ASCII").equals("data")) {
				break;
			}
			byte[] chunk = new byte[size];
			in.readFully(chunk);
			if (new String(id, "US-ASCII").equals("fmt ")) {
				ByteBuffer fmt = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
				sampleRate = fmt.getInt(4);
				byteRate = fmt.getInt(8);
			}
		}
		byte[] block = new byte[AUDIO_BLOCK_SIZE];
		int n;
		while ((n = readBlock(in, block)) > 0) {
			MediaEnginePack pack = pack(chl_id, "audio", "pcm", Arrays.copyOf(block, n));
			pack.type.audio = new MediaEngineAudio();
			pack.type.audio.sample_rates = sampleRate;
			mMec.onPack(mMec.mJniMec, pack);
			Thread.sleep(n * 1000L / Math.max(byteRate, 1));
		}
	}

	void playVideo(int chl_id, DataInputStream in, byte[] head) throws IOException, InterruptedException {
		int frameSize = mCanvasWidth * mCanvasHeight;
		frameSize = mCanvasType.equals("rgba/32") ? frameSize * 4 : frameSize * 3 / 2;
		while (true) {
			byte[] frame = Arrays.copyOf(head, frameSize);
			if (readBlock(in, frame, head.length) < frameSize) {
				return;
			}
			head = new byte[0];
			MediaEnginePack pack = pack(chl_id, "video", mCanvasType, frame);
			pack.type.video = new MediaEngineVideo();
			pack.type.video.width = mCanvasWidth;
			pack.type.video.height = mCanvasHeight;
			mMec.onPack(mMec.mJniMec, pack);
			Thread.sleep(FRAME_INTERVAL_MS);
		}
	}

	static MediaEnginePack pack(int chl_id, String major, String sub, byte[] data) {
		MediaEnginePack pack = new MediaEnginePack();
		pack.chl_id = chl_id;
		pack.data = data;
		pack.type = new MediaEnginePackType();
		pack.type.major = major;
		pack.type.sub = sub;
		return pack;
	}

	static int readBlock(InputStream in, byte[] buf) throws IOException {
		return readBlock(in, buf, 0);
	}

	// Fills buf from offset on, as far as the stream goes; returns the bytes now in buf.
	static int readBlock(InputStream in, byte[] buf, int offset) throws IOException {
		int n;
		while (offset < buf.length && (n = in.read(buf, offset, buf.length - offset)) > 0) {
			offset += n;
		}
		return offset;
	}
}
