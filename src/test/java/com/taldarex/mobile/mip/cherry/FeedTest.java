/*
 * Tests the backpackers' feed screen: the order and look of its posts, posting to its topic,
 * refreshing by pull and by menu, and a feed update whose answer is no zip. It also tests which
 * image size a tap opens with and without a network. The helpers open the feed from the main menu,
 * read the post texts in shown order and simulate a downward pull on the list.
 */
package com.taldarex.mobile.mip.cherry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.taldarex.mobile.mip.utils.Item;
import com.taldarex.mobile.mip.utils.Urls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** A topic's feed, its images and posting to it. */
public class FeedTest extends AppTestBase {

	static MicrobloggingActivity feed() throws Exception {
		MicrobloggingActivity feed = (MicrobloggingActivity) click(StartApp.launch(), R.id.total_backpackers);
		// The feed counts as loaded once its list has an adapter.
		StartApp.until(() -> feed.listview.getAdapter() != null);
		return feed;
	}

	static List<String> texts(MicrobloggingActivity feed) {
		List<String> texts = new ArrayList<String>();
		for (Item item : feed.wbitems) {
			texts.add(item.text);
		}
		return texts;
	}

	static void pull(ListView list) {
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 10, 0));
		// The pull is a down near the top, one move 290 pixels lower and an up, all at x 20.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 20, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 20, 300, 0));
	}

	@Test
	public void aFeedShowsItsTopicPinnedFirstAndAPostSentToItAfterARefresh() throws Exception {
		MicrobloggingActivity feed = feed();
		assertEquals(Arrays.asList("背包客群规，发帖前请先看", "韩江边的日落", "周末徒步凤凰山，有同行的吗？"), texts(feed));
		// The pinned first row must show its top marker, and a plain row must hide it but show its
		// image.
		View pinned = feed.listview.getAdapter().getView(0, null, feed.listview);
		assertEquals(View.VISIBLE, pinned.findViewById(R.id.microblogging_top).getVisibility());
		View plain = feed.listview.getAdapter().getView(1, null, feed.listview);
		assertEquals(View.GONE, plain.findViewById(R.id.microblogging_top).getVisibility());
		assertEquals(View.VISIBLE, plain.findViewById(R.id.microblogging_image).getVisibility());
		// The row's image loads asynchronously, so the test waits for a drawable.
		StartApp.until(() -> ((ImageView) plain.findViewById(R.id.microblogging_image)).getDrawable() != null);

		menu(feed, "微博");
		Activity send = StartApp.open(feed);
		EditText text = (EditText) send.findViewById(R.id.send_text);
		assertEquals("#背包客#", text.getText().toString());
		// Clearing the prefilled topic leaves an empty text. That must be refused with an error
		// and without any request to the server.
		text.setText("");
		send.findViewById(R.id.send_ok).performClick();
		assertEquals("请输入内容", text.getError());
		assertEquals(0, requests("sina/send"));
		text.setText("#背包客#今天去爬山");
		send.findViewById(R.id.send_ok).performClick();
		StartApp.until(send::isFinishing);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

		pull(feed.listview);
		// After the pull, the new post lands second, right after the pinned one. By then the feed
		// zip has been requested twice.
		StartApp.until(() -> feed.wbitems.size() == 4);
		assertEquals("#背包客#今天去爬山", feed.wbitems.get(1).text);
		assertEquals(2, requests("sina/data.zip"));
		// The update item fetches the feed zip a third time. settle lets that task end before the
		// URL is swapped below.
		menu(feed, "更新");
		StartApp.until(() -> requests("sina/data.zip") == 3);
		StartApp.settle();

		// An answer that is no zip fails the download and leaves the stored feed.
		ListAdapter shown = feed.listview.getAdapter();
		String feedUrl = Urls.weiboXml;
		Urls.weiboXml = Urls.urlApkRomoteVersion;
		try {
			menu(feed, "更新");
			StartApp.until(() -> feed.listview.getAdapter() != shown);
		} finally {
			// Urls.weiboXml is static, so it is restored even on failure to keep later tests on
			// the real feed.
			Urls.weiboXml = feedUrl;
		}
		// The failed update still installs a new adapter, but the four stored posts remain.
		assertEquals(4, feed.wbitems.size());
	}

	@Test
	public void aTappedImageOpensLargeWithANetworkAndMiddleWithout() throws Exception {
		MicrobloggingActivity feed = feed();
		View row = feed.listview.getAdapter().getView(1, null, feed.listview);
		row.findViewById(R.id.microblogging_image).performClick();
		Intent large = shadowOf(feed).getNextStartedActivity();
		// In the default network state, the tap passes the large image URL to the big-image
		// screen.
		assertEquals("https://app.example/czwj/img/pic1_l.png", large.getStringExtra("url"));
		Activity big = Robolectric.buildActivity(ShowBigImageActivity.class, large).setup().get();
		StartApp.until(() -> ((ImageView) big.findViewById(R.id.big_image)).getDrawable() != null);

		ConnectivityManager cm = (ConnectivityManager) feed.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With Wi-Fi and mobile both marked disconnected, the tap chooses the middle-size URL
		// instead.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, false, NetworkInfo.State.DISCONNECTED));
		}
		row.findViewById(R.id.microblogging_image).performClick();
		assertEquals("https://app.example/czwj/img/pic1_m.png", shadowOf(feed).getNextStartedActivity().getStringExtra("url"));
		// A device without a mobile radio has no mobile network at all.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// A null mobile entry must not break the choice, and the middle-size URL is still passed.
		row.findViewById(R.id.microblogging_image).performClick();
		assertEquals("https://app.example/czwj/img/pic1_m.png", shadowOf(feed).getNextStartedActivity().getStringExtra("url"));
	}
}
