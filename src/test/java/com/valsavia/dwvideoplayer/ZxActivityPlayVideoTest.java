/*
 * Opens the player activity as the app does. It checks what the user sees when the engine is
 * refused, and how the back button, the title button and the hardware back key finish the
 * activity, including refusal of a tap that comes too soon.
 */
package com.valsavia.dwvideoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.os.Looper;

import com.valsavia.util.HttpConnDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZxActivityPlayVideoTest {
	static ZxActivityPlayVideo open() {
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(ZxActivityPlayVideo.class).setup().get();
	}

	@Test
	public void opensAndEndsAtTheLicenceRefusal() {
		ZxActivityPlayVideo activity = open();
		// The connecting indicator was shown, and goes when the error is shown.
		assertTrue(ShadowDialog.getShownDialogs().contains(HttpConnDate.pBar));
		assertFalse(HttpConnDate.pBar.isShowing());
		assertEquals("通讯中，请稍候...", shadowOf(HttpConnDate.pBar).getMessage());
		assertEquals("播放器初始化失败", ShadowToast.getTextOfLatestToast());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("invalid licence key", shadowOf(error).getMessage());
		// The activity stays open while the error dialog waits for the user.
		assertFalse(activity.isFinishing());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backTitleAndHardwareBackFinishUnlessTappedTooSoon() throws InterruptedException {
		ZxActivityPlayVideo first = open();
		first.findViewById(R.id.btnback).performClick();
		assertTrue(first.isFinishing());

		ZxActivityPlayVideo second = open();
		// Coming right after the back click in the first activity, this tap must be refused with a
		// toast. The tap interval is measured across activity instances.
		second.findViewById(R.id.btntitle).performClick();
		assertFalse(second.isFinishing());
		assertEquals("您点击太快，请休息一会...", ShadowToast.getTextOfLatestToast());

		// A full second passes, so the next tap is no longer too soon.
		Thread.sleep(1000);
		second.findViewById(R.id.btntitle).performClick();
		assertTrue(second.isFinishing());

		Thread.sleep(1000);
		ZxActivityPlayVideo third = open();
		// onKeyDown must report the back key as handled and finish the activity.
		assertTrue(third.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(third.isFinishing());
	}
}
