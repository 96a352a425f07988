/*
 * Static HTTP and UI helpers. They load a Drawable from a URL and post one form value with a
 * cookie on a new thread. They also show a shared spinner dialog and run an AsyncTask that sets a
 * downloaded image as an ImageButton background. pBar keeps only the dialog last shown, and other
 * classes cancel it through that field.
 */
package com.valsavia.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageButton;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

public class HttpConnDate {
	public static ProgressDialog pBar;
	/**
	 * Milliseconds: connect timeout and socket read timeout for the POST.
	 */
	private static int reqTimeOut = 1000;
	private static int soTimeOut = 4000;
	/**
	 * 获取图片
	 * 
	 * @param url
	 * @return
	 */
	public static Drawable loadImageFromNetwork(String url) {

		Drawable drawable = null;
		// try-with-resources closes the stream; the second argument is only a source name for the
		// decoder.
		try (InputStream in = new URL(url).openStream()) {
			drawable = Drawable.createFromStream(in, "bzbstgc.jpg");
		} catch (IOException e) {
			Log.d("test", e.getMessage());
		}
		if (drawable == null) {
			Log.d("test", "null drawable");
		} else {
			Log.d("test", "not null drawable");
		}
		// null when the download or decoding fails, so callers must accept a null Drawable.
		return drawable;
	}

	/**
	 * 提交通知信息
	 * 
	 * @param url
	 * @param session
	 * @param param
	 */
	public static void setUserInfoDate(final String url, final String session,
			final String param) {
		// The request runs off the caller's thread and returns nothing to it; only the status code
		// is logged.
		new Thread() {
			public void run() {
				HttpPost httpPost = new HttpPost(url);
				// session is sent as-is as the Cookie header.
				httpPost.setHeader("Cookie", session);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("Notify", param));
				HttpClient httpclient = new DefaultHttpClient();
				httpclient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, reqTimeOut); // 连接超时&读取超时
				httpclient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, soTimeOut);
				try {
					// The value is sent as the form field "Notify", URL-encoded as UTF-8. Protocol
					// and I/O errors are logged.
					httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					/* 发送POST请求 */
					HttpResponse httpResponse = httpclient.execute(httpPost);
					int code = httpResponse.getStatusLine().getStatusCode();
					Log.e("code", code + "");
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				super.run();
			}
		}.start();
	}

	/**
	 * 
	 * 显示等待窗口
	 * 
	 * @param con
	 */
	public static void showProgressBar(Context con) {
		// Each call replaces pBar, so a dialog from an earlier call is no longer reachable through
		// it.
		pBar = new ProgressDialog(con);
		pBar.setMessage("通讯中，请稍候...");
		pBar.setIndeterminate(false);
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// A touch outside does not dismiss it, so callers must cancel it through pBar.
		pBar.setCanceledOnTouchOutside(false);
		pBar.show();
	}

	/**
	 * 异步加载图片
	 * 
	 */
	public static class DownloadImageTask extends
			AsyncTask<String, Void, Drawable> {
		private ImageButton iv_header;

		public DownloadImageTask(ImageButton image) {
			this.iv_header = image;
		}

		@Override
		protected Drawable doInBackground(String... urls) {
			// Only the first URL passed to execute is used.
			String urldisplay = urls[0];
			return loadImageFromNetwork(urldisplay);
		}

		@Override
		protected void onPostExecute(Drawable result) {
			try {
				iv_header.setBackgroundDrawable(result);
				super.onPostExecute(result);
			} catch (NoSuchMethodError e) {
				iv_header.setBackgroundDrawable(result);
				super.onPostExecute(result);
			}
		}
	}
}
