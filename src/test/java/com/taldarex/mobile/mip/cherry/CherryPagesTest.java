package com.taldarex.mobile.mip.cherry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.taldarex.mobile.mip.utils.CherryBuyData;
import com.taldarex.mobile.view.widget.curlpageview.PageDetail;

import czwj.CzwjServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The cherry pages, their images and the page turns. */
public class CherryPagesTest extends AppTestBase {

	/** Drags the finger across the page and lets the turn finish. */
	static void drag(View view, float fromX, float toX) {
		// The gesture is a down, five moves at fifths of the way and an up, all at y 300. From 250
		// to 50, the moves land at 210, 170, 130, 90 and 50. Idling one second of clock lets the
		// 700 ms turn animation finish.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 5, 300, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, toX, 300, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void imagesAreDownloadedOnceAndPagesTurnBothWays() throws Exception {
		Activity total = StartApp.launch();
		Activity cherry = click(total, R.id.total_cherry);
		assertEquals("是否需要同步下载", dialogTitle());
		dialogButton(POSITIVE);
		View widget = cherry.findViewById(R.id.pageWidget);
		StartApp.until(() -> widget.getVisibility() == View.VISIBLE);
		for (PageDetail page : CherryBuyData.pageDetails.children) {
			assertTrue(new File(cherry.getFilesDir(), page.src).exists());
		}
		TextView progress = (TextView) cherry.findViewById(R.id.cherry_progressbar_text);
		StartApp.until(() -> progress.getVisibility() == View.GONE);
		assertEquals("当前进度为：100%", progress.getText().toString());

		// A right-to-left drag turns forward. The indices wrap both ways: back from 0 reaches 3,
		// and forward from 3 returns to 0.
		drag(widget, 250, 50);
		assertEquals(1, CherryBuyData.varietyid);
		drag(widget, 50, 250);
		assertEquals(0, CherryBuyData.varietyid);
		drag(widget, 50, 250);
		assertEquals(3, CherryBuyData.varietyid);
		drag(widget, 250, 50);
		assertEquals(0, CherryBuyData.varietyid);
		// Choosing the order item must start the order screen.
		menu(cherry, "订购");
		assertEquals(OrderPrimaryActivity.class, StartApp.open(cherry).getClass());

		// The images are stored now: the next visit asks nothing and downloads nothing.
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		// Clearing the log leaves only the second visit's requests for the check below. The latest
		// dialog staying the same object proves that no new question was shown.
		CzwjServer.requests.clear();
		Activity again = click(total, R.id.total_cherry);
		StartApp.until(() -> again.findViewById(R.id.pageWidget).getVisibility() == View.VISIBLE);
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(CzwjServer.requests.stream().noneMatch(request -> request.startsWith("img/")));
	}

	@Test
	public void aFailedLoadOffersRetry() throws Exception {
		Activity total = StartApp.launch();
		// With the server stopped before the click, the image download fails. That must end in the
		// error dialog, since the teardown also asserts that no thread crashed.
		CzwjServer.stop();
		Activity cherry = click(total, R.id.total_cherry);
		dialogButton(POSITIVE);
		StartApp.until(() -> "遇到错误".equals(dialogTitle()));
		CzwjServer.start();
		// The error dialog's positive button retries, and with the server back the pages appear.
		dialogButton(POSITIVE);
		StartApp.until(() -> cherry.findViewById(R.id.pageWidget).getVisibility() == View.VISIBLE);
	}
}
