package com.fenletro.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valsavia.util.HttpConnDate;
import com.fenletro.util.MLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "UseSparseArrays" })
public class MediaEngine extends LinearLayout implements Mec.Callback, MCamera.Callback, MMic.Callback, MScreen.Callback, MRender.Callback{
    class Channel {
        JSONObject mJsonObjParams = null;
        JSONObject mJsonObjCamParams = null;
        int mChlId;
        int mMecChlId;
        boolean mEnableCamera = false;
        boolean mEnableMic = false;
        boolean mEnableDisplay = true;
        boolean mEnableSpeaker = false;
        Activity mActivity;
        String mParams;
        Channel(Activity activity, String params)
        {
            mActivity = activity;
            mParams = params;
            try {
                mJsonObjParams = new JSONObject(params);
                JSONArray jsonArraySrc = mJsonObjParams.optJSONArray("src");
                mEnableSpeaker = mJsonObjParams.optBoolean("speaker");
                if (jsonArraySrc != null) {
                    for (int i = 0; i < jsonArraySrc.length(); i++) {
                        JSONObject jsonObjSrc = jsonArraySrc.getJSONObject(i);
                        String url = jsonObjSrc.optString("url");
                        if (url.equalsIgnoreCase("cam://")) {
                            mJsonObjCamParams = jsonObjSrc.optJSONObject("cam");
                            mEnableCamera = true;
                        }
                        if (url.equalsIgnoreCase("mic://")) {
                            mEnableMic = true;
                        }
                    }
                }
                if (!mEnableCamera && !mEnableMic) {
                    JSONArray jsonArrayDstNew = new JSONArray();
                    JSONObject jsonObjDst = new JSONObject("{url:'data://'}");
                    jsonArrayDstNew.put(0, jsonObjDst);
                    mJsonObjParams.put("dst", jsonArrayDstNew);
                } else {
                    JSONArray jsonArraySrcNew = new JSONArray();
                    JSONObject jsonObjSrc = new JSONObject("{url:'data://'}");
                    if (mJsonObjCamParams != null) {
                        jsonObjSrc.put("cam", mJsonObjCamParams);
                    }
                    jsonArraySrcNew.put(0, jsonObjSrc);
                    mJsonObjParams.put("src", jsonArraySrcNew);                	
                }
            } catch (JSONException e) {
                MLog.e("Invalid prams");
            }
        }
    }
    // Called from onMecEvent for every Mec event, before close handling; the returned int is not
    // read.
    public interface Callback {
        int onMediaEngineEvent(MediaEngineEvent evt);
    };

	@SuppressLint("NewApi")
	public MediaEngine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public MediaEngine(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MediaEngine(Context context) {
		super(context);
		init(context);
	}
	// java变量区域
	TimerTask mTimerTaskStatusRefresh = newStatusRefreshTask();
	// run only posts a message, so the query and the label update happen on the handler's thread
	// and not on the Timer thread.
	TimerTask newStatusRefreshTask() {
		return new TimerTask() {
			@Override
			public void run() {
				Message msg = mHandlerStatusRefresh.obtainMessage();
				mHandlerStatusRefresh.sendMessage(msg);
			}
		};
	}
	@SuppressLint("HandlerLeak")
	Handler mHandlerStatusRefresh = new Handler() {
		public void handleMessage(Message msg) {
			if (mStatusChlId != 0) {
				MediaEngineEvent event = mMec.ctrl(mStatusChlId, "query", "");
				if (event != null && event.data != null) {
					try {
						JSONObject jsonObj = new JSONObject(event.data);
						long total_bytes = jsonObj.optLong("total_bytes");
						// The task fires once a second, so the byte delta is bytes per second;
						// times 8 and divided by 1024 gives /128. For example, a rise from 0 to
						// 64000 shows "500kbps". If the count drops below the stored value,
						// nothing is shown and the old baseline stays.
						if (total_bytes >= mTotalbytes) {
							long kbps = (total_bytes - mTotalbytes) / 128;
							mTextViewStatus.setText(kbps + "kbps");
							mTotalbytes = total_bytes;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	OnClickListener mClickListenerCapture = new OnClickListener() {
		public void onClick(View v) {
			// Flips between 0 and 1 on each tap of the capture view.
			mCameraFront = 1 - mCameraFront;
			mMcamera.ctrl("set", "front=" + mCameraFront);
		}
	};
	SurfaceView mSurfaceViewCapture = null;
	SurfaceView mSurfaceViewDisplay = null;
	GLSurfaceView mGLSurfaceViewDisplay = null;

	TextView mTextViewStatus = null;
	Context mContext = null;
	// 本地流媒体引擎功能区域
	Mec mMec = null;
	MCamera mMcamera = null;
	MMic mMmic = null;
	MScreen mMscreen = null;
	MRender mMrender = null;
	MSpeaker mMspeaker = null;
	// Keyed by the public channel id, which equals the Mec channel id; only fully started channels
	// are put here.
	HashMap<Integer, Channel> mMapChannel = new HashMap<Integer, Channel>();
	int mCameraFront = 0;
	// 0 means no publishing channel, and camera and mic frames are then dropped.
	int mPublishChlId = 0;
	Callback mCallBack = null;
	// The channel the status timer queries; 0 means the timer is not running.
	int mStatusChlId = 0;
	long mTotalbytes = 0;
	boolean mEnableGl = false;
	Timer mTimerStatusRefresh = new Timer();

	// 初始化页面控件
	private int init(Context context)
	{
		mContext = context;
		// API level 8 and above use the GLSurfaceView with MRender; below it, a plain SurfaceView
		// with MScreen. This choice also sets the canvas format in create.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
			mEnableGl = true;
		RelativeLayout cont = new RelativeLayout(context); //新建相对布局
		cont.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT)); // 设置
		addView(cont, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		mSurfaceViewCapture = new SurfaceView(context); //创建摄像头图像渲染区域
		RelativeLayout.LayoutParams paramCapture = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		paramCapture.addRule(RelativeLayout.CENTER_HORIZONTAL);
		cont.addView(mSurfaceViewCapture, paramCapture);
		mSurfaceViewCapture.setOnClickListener(mClickListenerCapture);
		// Stays hidden until a camera channel makes it visible.
		mSurfaceViewCapture.setVisibility(View.INVISIBLE);
		
		RelativeLayout.LayoutParams paramDisplay = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		paramDisplay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		paramDisplay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		if (mEnableGl)
		{
			// 创建3D渲染区域
			mGLSurfaceViewDisplay = new GLSurfaceView(context);
			cont.addView(mGLSurfaceViewDisplay, paramDisplay);
		}
		else
		{
			mSurfaceViewDisplay = new SurfaceView(context);
			cont.addView(mSurfaceViewDisplay, paramDisplay);
		}
		
		mTextViewStatus = new TextView(context);
		RelativeLayout.LayoutParams paramStatus = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramStatus.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cont.addView(mTextViewStatus, paramStatus);
		// 创建本地媒体编辑对象
		mMec = new Mec();
		if (mEnableGl)
		{
			// RENDERMODE_WHEN_DIRTY draws only on requestRender, which onMecPack calls after each
			// video sample.
			mMrender = new MRender(mGLSurfaceViewDisplay, this);
			mGLSurfaceViewDisplay.setRenderer(mMrender);
			mGLSurfaceViewDisplay
					.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
		else
		{
			mMscreen = new MScreen(mSurfaceViewDisplay, this);
		}
		mMcamera = new MCamera(mSurfaceViewCapture, true);
		mMmic = new MMic();
		mMspeaker = new MSpeaker();
		return 0;
	}

	// Describes the container and a fixed 320x240 canvas to Mec. The GL path asks for yuv/420p
	// with vertical_reverse:1, and the plain path asks for rgba/32. The platform field joins
	// MANUFACTURER and MODEL with no separator. A return of 0 is logged as failure but still
	// returned unchanged.
	public int create(String params) {
		int videoWidth = 320;
		int videoHeight = 240;
		String jsonParams =
				"{container:{charset:'utf-8',platform:'"
						+ android.os.Build.MANUFACTURER
						+ android.os.Build.MODEL
						+ "',"
						+"url:'"
						+ mContext.getPackageName()
						+ "'"
						+"},"
						+ "canvas:{"
						+ "type:'"
						+ (mEnableGl ? "yuv/420p" : "rgba/32") + "',"
						+ "force_zoom:0,"
						+ (mEnableGl ? "vertical_reverse:1," : "")
						+ "width:" + videoWidth + "," + "height:"
						+ videoHeight + "}"
						
						+ "}";
		int ret = mMec.create(this, jsonParams, params);
		if (ret == 0) {
			MLog.e("fail when mMec.create");
		}
		return ret;
	}

	// Tears down every channel's devices and Mec channel, cancels the status timer and sets it to
	// null, then destroys Mec.
	public int destroy() {
		Iterator<Map.Entry<Integer, Channel>> iter = mMapChannel.entrySet().iterator(); // 获得map的Iterator
		while (iter.hasNext()) {
			Map.Entry<Integer, Channel> entry = iter.next();
			Channel chl = entry.getValue();
			chl__destroy(chl);
		}
		mMapChannel.clear();
		if (mTimerStatusRefresh != null)
		{
			mTimerStatusRefresh.cancel();
			mTimerStatusRefresh = null;
		}
		mMec.destroy();
		return 0;
	}

	public void addCallback(Callback callBack) {
		mCallBack = callBack;
	}

	// Returns the new channel id, or -1. The steps are: parse, refuse a second publisher, open the
	// Mec channel with the rewritten params, start camera, mic and screen, then the speaker. A
	// failed camera, mic or screen start runs chl__destroy, so the Mec channel and any started
	// device are stopped.
	public int channelCreate(Activity activity, String params) {
		MLog.i("channelCreate:" + params);
		Channel chl = new Channel(activity, params);
		if (chl.mJsonObjParams == null) {
			return -1;
		}
		// Only one channel may carry camera or mic, because frames are tagged with the single
		// mPublishChlId.
		if ((chl.mEnableCamera || chl.mEnableMic) && (mPublishChlId > 0)) {
			MLog.e("repeat publish");
			return -1;
		}
		chl.mMecChlId = mMec.chlCreate(chl.mJsonObjParams.toString());
		if (chl.mMecChlId <= 0) {
			MLog.e("fail when mMec.chlCreate");
			return -1;
		}
		else
		{
			// The public channel id is the Mec channel id, and it is the map key. It is set now, so a
			// device that fails to start below is torn down with the channel.
			chl.mChlId = chl.mMecChlId;
			if (chl.mEnableCamera || chl.mEnableMic) {
				mPublishChlId = chl.mMecChlId;
			}
		}
		// 初始化本地媒体：摄像头，麦克风，屏幕
		// The camera opens once the capture view, shown while the channel runs, has its surface.
		if (chl.mEnableCamera) {
			mSurfaceViewCapture.setVisibility(View.VISIBLE);
		}
		// Passes null when the cam source had no cam object.
		if (chl.mEnableCamera
				&& mMcamera
						.start(activity, this,
								chl.mJsonObjCamParams == null ? null
										: chl.mJsonObjCamParams.toString()) != 0) {
			MLog.e("fail when mMcamera.start");
			chl__destroy(chl);
			return -1;
		}
		// The mic and the speaker get the caller's original params string, not the rewritten JSON.
		if (chl.mEnableMic && mMmic.start(this, params) != 0) {
			MLog.e("fail when mMmic.start");
			chl__destroy(chl);
			return -1;
		}
		// mEnableDisplay is set only by its field default of true, so each channel goes through
		// this block.
		if (chl.mEnableDisplay) {
			if (!mEnableGl) {
				// The GL path needs no per-channel start, because MRender takes samples by channel
				// id in onMecPack.
				if (mMscreen.start(chl.mMecChlId, params) != 0) {
					MLog.e("fail when mMscreen.start");
					chl__destroy(chl);
					return -1;
				}
			}
			// Only the first display channel drives the status label; its byte baseline restarts
			// at 0, and polling starts after 1 s and repeats every 1 s.
			if (mStatusChlId == 0) {
				mStatusChlId = chl.mMecChlId;
				mTotalbytes = 0;
				mTimerStatusRefresh.schedule(mTimerTaskStatusRefresh, 1000, 1000); 
			}
		}
		
		if (chl.mEnableSpeaker && mMspeaker.start(params) != 0) {
			MLog.e("fail when mMspeaker.start");
			return -1;
		}
		// The channel is recorded only after every start succeeded.
		mMapChannel.put(chl.mChlId, chl);
		return chl.mChlId;
	}

	// Stops the shared devices this channel used, then frees its Mec channel. A zero mChlId skips
	// the device stops, and a zero mMecChlId skips chlDestroy. onMecEvent zeroes mMecChlId on
	// close so Mec is not asked to destroy that channel again.
	private int chl__destroy(Channel chl) {
		if (chl.mChlId > 0) {
			if (chl.mEnableCamera) {
				mMcamera.stop();
				mSurfaceViewCapture.setVisibility(View.INVISIBLE);
			}
			if (chl.mEnableMic) {
				mMmic.stop();
			}
			if (chl.mEnableDisplay) {
				if (!mEnableGl)
				{
					mMscreen.stop(chl.mChlId);
				}
			}
			if (chl.mEnableSpeaker) {
				mMspeaker.stop();
			}
		}
		if (chl.mMecChlId > 0) {
			mMec.chlDestroy(chl.mMecChlId);
		}
		// Frees the publish slot, so a later channelCreate may publish.
		if (chl.mChlId == mPublishChlId) {
			mPublishChlId = 0;
		}
		return 0;
	}

	// Stops the speaker and logs the result before the id is looked up. An unknown id returns -1,
	// and a known one is torn down and removed from the map.
	public int channelDestroy(int chl_id) {
		int error = mMspeaker.stop();
		Log.e("mMspeaker", "error:" + error);
		Channel chl = mMapChannel.get(chl_id);
		MLog.i("chl_destroy:" + chl_id);
		if (chl == null) {
			MLog.i("invalid chl_id:" + chl_id);
			return -1;
		}
		else
		{
			// Stops the status refresh when its channel goes away. A cancelled Timer or TimerTask
			// can't be scheduled again, so the next display channel gets new ones.
			if (chl_id == mStatusChlId)
			{
				mStatusChlId = 0;
				mTimerStatusRefresh.cancel();
				mTimerStatusRefresh = new Timer();
				mTimerTaskStatusRefresh = newStatusRefreshTask();
			}
		}
		chl__destroy(chl);
		mMapChannel.remove(chl_id);
		return 0;
	}

	// Sends the method to the camera as well when this channel publishes camera, and always to the
	// Mec channel. The result is 0 whatever the targets return, and -1 only for an unknown id.
	public int channelCtrl(int chl_id, String method, String params) {
		Channel chl = mMapChannel.get(chl_id);
		MLog.i("chl_destroy:" + chl_id);
		if (chl == null) {
			MLog.i("invalid chl_id:" + chl_id);
			return -1;
		}
		if (chl.mEnableCamera) {
			mMcamera.ctrl(method, params);
		}
		mMec.ctrl(chl.mMecChlId, method, params);
		return 0;
	}

	// Cancels the shared HttpConnDate.pBar if set, and passes the event to the callback first. On
	// "close" it zeroes the Mec id, so the teardown does not call chlDestroy, then destroys the
	// channel. An unknown id is ignored.
	public int onMecEvent(MediaEngineEvent evt) {
		MLog.i("onMecEvent()");
		if (HttpConnDate.pBar != null) HttpConnDate.pBar.cancel();
		if (mCallBack != null) {
			mCallBack.onMediaEngineEvent(evt);
		}
		if (evt.type.equals("close")) {
			Channel chl = mMapChannel.get(evt.chl.id);
			if (chl != null) {
				chl.mMecChlId = 0;
			}
			channelDestroy(evt.chl.id);
		}
		return 0;
	}
	// Routes Mec output by major type: video goes to MRender with a render request, or to MScreen.
	// Audio goes to the speaker with its full byte length and sample rate. Other types are
	// dropped.
	public int onMecPack(MediaEnginePack pack)
	{
		if (pack.type.major.equals("video")) {
			if (mEnableGl)
			{
				mMrender.writeSample(pack.chl_id, pack.data, pack.type.video.width, pack.type.video.height);
				mGLSurfaceViewDisplay.requestRender();
			}
			else
			{
				mMscreen.writeSample(pack.chl_id, pack.data, pack.type.video.width, pack.type.video.height);
			}
		}
		else if (pack.type.major.equals("audio")) {
			mMspeaker.writeSample(pack.data, pack.data.length, pack.type.audio.sample_rates);
		}
		return 0;
	}

	// Wraps each camera buffer as a yuv/420sp video pack for the publishing channel. The rotation
	// goes unchanged into video.radians. A negative write result is only logged.
	public void onCameraFrame(byte[] buf, int width, int height, int rotation)
	{
		if (mPublishChlId == 0) {
			MLog.e("invalid mPublishChlId");
			return;
		}
		MediaEnginePack pack = new MediaEnginePack();
		pack.chl_id = mPublishChlId;
		pack.data = buf;
		pack.type = new MediaEnginePackType();
		pack.type.major = "video";
		pack.type.sub = "yuv/420sp";
		pack.type.video = new MediaEngineVideo();
		pack.type.video.height = height;
		pack.type.video.width = width;
		pack.type.video.radians = rotation;
		if (mMec.write(pack) < 0) {
			MLog.e("fail when mMec.mec_write");
		}
	}
	//画面尺寸变化消息响应程序
	public void onRenderSizeChange()
	{
			MLog.i("width="+mGLSurfaceViewDisplay.getWidth()+";height="+mGLSurfaceViewDisplay.getHeight());
			// Channel 0 carries canvas-wide control here. It sends the view's current pixel size,
			// so a 1080x720 view sends {width:1080,height:720}.
			mMec.ctrl(0, "canvas.resize", "{width:"+mGLSurfaceViewDisplay.getWidth()+",height:"+mGLSurfaceViewDisplay.getHeight()+"}");
	}

	public void onScreenSizeChange()
	{
			MLog.i("width="+mSurfaceViewDisplay.getWidth()+";height="+mSurfaceViewDisplay.getHeight());
			mMec.ctrl(0, "canvas.resize", "{width:"+mSurfaceViewDisplay.getWidth()+",height:"+mSurfaceViewDisplay.getHeight()+"}");
	}
	// Wraps each mic buffer as a pcm audio pack for the publishing channel. Unlike video, no
	// type.audio details are set, and the size argument is not used.
	public void onMicFrame(byte[] buf, int size)
	{
		if (mPublishChlId == 0) {
			MLog.e("invalid mPublishChlId");
			return;
		}
		MediaEnginePack pack = new MediaEnginePack();
		pack.chl_id = mPublishChlId;
		pack.type = new MediaEnginePackType();
		pack.type.major = "audio";
		pack.type.sub = "pcm";
		pack.data = buf;
		if (mMec.write(pack) < 0) {
			MLog.e("fail when mMec.mec_write");
		}
	}
}
