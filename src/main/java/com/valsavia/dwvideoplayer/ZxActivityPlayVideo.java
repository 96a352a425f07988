/*
 * Full-screen activity that plays one stream through a MediaEngine view from its layout. onCreate
 * shows the shared progress dialog, creates the engine and registers for its events. It then opens
 * a channel on the "videourl" intent extra, or on a default URL. If create returns 0 or
 * channelCreate returns 0 or less, it cancels the dialog and shows a toast and an error dialog
 * whose ok button finishes the activity. A "close" event shows that same dialog.
 */
package com.valsavia.dwvideoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.valsavia.util.DensityUtil;
import com.valsavia.util.HttpConnDate;
import com.fenletro.media.MediaEngine;
import com.fenletro.media.MediaEngineEvent;

public class ZxActivityPlayVideo extends Activity implements
MediaEngine.Callback {
	static final int DIALOG_ID_ERROR = 1;
	static final String mMmeKey = "data:application/octet-stream;base64,MEDIA_ENGINE_LICENCE_KEY";
	// 播放控件引擎实例
	MediaEngine mMediaEngine = null;
	// 频道号
	int mChannelId = 0;
	private  String mtitle= "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_play_video);
		// 显示连接中
		HttpConnDate.showProgressBar(this);
		Button btnback = (Button) findViewById(R.id.btnback);
		Button btntitle = (Button) findViewById(R.id.btntitle);
		btnback.setOnClickListener(new View.OnClickListener() { // 返回按钮监听
					@Override
					public void onClick(View v) {
						ActivityExit();
					}
				});
		btntitle.setOnClickListener(new View.OnClickListener() { // 返回按钮监听
					@Override
					public void onClick(View v) {
						ActivityExit();
					}
				});
		mMediaEngine = (MediaEngine) findViewById(R.id.media_engine);

		// Engine parameters are JSON-like text with unquoted keys and single-quoted strings, built
		// by concatenation.
		String jsonParams = "{key:'" + mMmeKey + "'}";
		int ret = mMediaEngine.create(jsonParams);
		if (ret == 0) {
			HttpConnDate.pBar.cancel();
			Toast.makeText(this, "播放器初始化失败", Toast.LENGTH_SHORT).show();
			Bundle args = new Bundle();
			args.putString("info", "invalid licence key");
			// onCreateDialog is called directly, so the activity does not manage this dialog. The
			// return skips addCallback and channel setup.
			onCreateDialog(DIALOG_ID_ERROR, args).show();
			return;
		}

		mMediaEngine.addCallback(this);
		String videourl = "rtmp://203.0.113.10:1936/live/hzzx"; 
		Bundle b=this.getIntent().getExtras();
		if(b!=null){videourl=b.getString("videourl");}
		String position = "stretch";
		// A reader thread name and a jitter limit of 1000 are added only when mtitle equals the
		// given title.
		String jitter = " ,thread:\"istream\", jitter:{max:1000}";
		if(!mtitle.equals("直播交通")){jitter="";}
		
		// With URL U and no jitter, this gives
		// {pic:{position:'stretch'},src:[{url:'U'}],speaker:'true'}.
		jsonParams = "{pic:{position:'" + position +"'},src:[{url:'" + videourl + "'}],speaker:'true'" + jitter + "}";
		mChannelId = mMediaEngine.channelCreate(this, jsonParams);
		// The activity stays open behind the error dialog until ok is pressed.
		if (mChannelId <= 0) {
			HttpConnDate.pBar.cancel();
			Toast.makeText(this, "网络不给力，再试一次吧", Toast.LENGTH_SHORT).show();
			Bundle args = new Bundle();
			args.putString("info", "play video failed, please check network");
			onCreateDialog(DIALOG_ID_ERROR, args).show();
		}
	}

	public void onStart() {
		super.onStart();
	}

	public void onDestroy() {
		// pBar is static and can outlive this activity, so it is cancelled here.
		if (HttpConnDate.pBar != null) {
			HttpConnDate.pBar.cancel();
		}
		if (mMediaEngine != null) {
			try {
				mMediaEngine.channelDestroy(mChannelId);
				mMediaEngine.destroy();
			} catch (java.lang.IllegalStateException i) {
				i.printStackTrace();
			}
		}
		super.onDestroy();
	}

	public int onMediaEngineEvent(MediaEngineEvent evt) {
		// Any other event type is ignored, and the result is 0 for every event.
		if (evt.type.equals("close")) {
			Bundle args = new Bundle();
			args.putString("info", evt.code);
			onCreateDialog(DIALOG_ID_ERROR, args).show();
		}
		return 0;
	}

	/**
	 * Only DIALOG_ID_ERROR builds a dialog; any other id returns null. The dialog cannot be
	 * cancelled, so only ok closes it, and ok finishes the activity.
	 */
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg = null;
		AlertDialog.Builder builder;

		switch (id) {
		case DIALOG_ID_ERROR:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Error").setMessage(args.getString("info"))
					.setCancelable(false)
					.setPositiveButton("ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ZxActivityPlayVideo.this.finish();
						}
					});
			dlg = builder.create();
			break;
		default:
			break;
		}
		return dlg;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true only when it finishes the activity; a click that isDoubleClick flags shows a
	 * toast and keeps the activity open.
	 */
	private boolean ActivityExit() {
		boolean exit = false;
		if (DensityUtil.Utils.isFastDoubleClick()) {
			Toast.makeText(this.getApplicationContext(), "您点击太快，请休息一会...",
					Toast.LENGTH_SHORT).show();
		} else {
			this.finish();
			exit = true;
		}
		return exit;
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key always goes through ActivityExit and never reaches super.onKeyDown.
			return ActivityExit();
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
