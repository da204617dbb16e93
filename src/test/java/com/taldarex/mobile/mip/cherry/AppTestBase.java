package com.taldarex.mobile.mip.cherry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Window;

import com.taldarex.mobile.mip.utils.CherryBuyData;
import com.taldarex.mobile.view.widget.curlpageview.PageDetail;

import czwj.CzwjServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each test starts with no data shared between screens, against a running server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/** What the app threw on its own threads; on a device each ends the app. */
	static final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();

	@Before
	public void freshStart() throws Exception {
		CherryBuyData.pageDetails = new PageDetail();
		CherryBuyData.buses.clear();
		CherryBuyData.stations.clear();
		CherryBuyData.expresses.clear();
		CherryBuyData.chapters.clear();
		CherryBuyData.varietyid = 0;
		CzwjServer.start();
		CzwjServer.requests.clear();
		CzwjServer.orders.clear();
		crashes.clear();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
	}

	/** Lets the app's tasks end, so that none reaches into the next test, and none crashed. */
	@After
	public void settle() throws Exception {
		StartApp.settle();
		assertEquals(Collections.emptyList(), crashes);
	}

	/** Clicks the view and opens the activity that the click started. */
	static Activity click(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		return StartApp.open(activity);
	}

	/** Selects the options menu item with the given title, as the action bar does. */
	static void menu(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle())) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
			}
		}
	}

	static String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	static void dialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;

	static long requests(String request) {
		return CzwjServer.requests.stream().filter(request::equals).count();
	}
}
