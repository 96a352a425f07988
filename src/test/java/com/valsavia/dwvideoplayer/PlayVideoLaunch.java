package com.valsavia.dwvideoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host here: launches ZxActivityPlayVideo as Android would, with the
 * "videourl" extra when -Dvideourl is given, runs it a few seconds and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoLaunch {
	@Test
	public void launch() throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZxActivityPlayVideo.class);
		if (System.getProperty("videourl") != null) {
			intent.putExtra("videourl", System.getProperty("videourl"));
		}
		ZxActivityPlayVideo activity = Robolectric.buildActivity(ZxActivityPlayVideo.class, intent).setup().get();
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ViewGroup engine = (ViewGroup) activity.findViewById(R.id.media_engine);
		System.out.println("toast:  " + ShadowToast.getTextOfLatestToast());
		System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		System.out.println("status: " + ((android.widget.TextView) ((ViewGroup) engine.getChildAt(0)).getChildAt(2)).getText());
		System.out.println("finishing: " + activity.isFinishing());
	}
}
