/*
 * Starts the app through its splash screen against the stub server and checks the start-up data
 * sync. On a first start both version headers are asked and both files downloaded, and the parsed
 * buses, stations, expresses and page details land in CherryBuyData. A later start with matching
 * versions asks only the headers and opens the menu at once from the stored files, while a stored
 * version that differs downloads that file again. With no data stored, the start shows a dialog:
 * with no network it offers the wireless settings; with a network but no server it says the server
 * cannot be reached and starts nothing.
 */
package com.taldarex.mobile.mip.cherry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.taldarex.mobile.mip.utils.CherryBuyData;

import czwj.CzwjServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start, its data sync and its dialogs. */
public class SyncTest extends AppTestBase {

	/**
	 * Builds SplashActivity and runs it through its whole start-up lifecycle, returning the live
	 * activity.
	 */
	static Activity splash() throws Exception {
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	/**
	 * Names the class of the next start recorded for the activity, taking it off the queue.
	 */
	static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstStartDownloadsBothFilesLaterStartsUseTheStoredOnes() throws Exception {
		// A stored page file without pages counts as none.
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "chaozhouwanjiaXmlcherry").toPath(),
				"<data/>".getBytes());
		assertEquals(TotalActivity.class, StartApp.launch().getClass());
		// Both version headers come first, then each file is downloaded: the config file, then the
		// page file from xml.
		assertEquals(Arrays.asList("config/configHeader", "xml/header", "config/config.xml", "xml"),
				CzwjServer.requests.subList(0, 4));
		assertEquals(2, CherryBuyData.buses.size());
		assertEquals(3, CherryBuyData.stations.size());
		assertEquals(2, CherryBuyData.expresses.size());
		// The first bus's stops are parsed into a list in file order.
		assertEquals(Arrays.asList("汽车总站", "牌坊街", "火车站"), CherryBuyData.buses.get(0).stops);
		assertEquals("img/3.png", CherryBuyData.pageDetails.children.get(2).src);
		StartApp.settle();
		// Cleared so that the next start's requests and parsing can be checked on their own.
		CzwjServer.requests.clear();
		CherryBuyData.buses.clear();

		// With both versions unchanged, the menu opens at once from the stored files.
		Activity splash = splash();
		// The menu is started straight from the splash, and the splash text stays hidden.
		assertEquals(TotalActivity.class.getName(), started(splash));
		assertEquals(View.GONE, splash.findViewById(R.id.splash_text).getVisibility());
		StartApp.until(splash::isFinishing);
		// After the splash finishes, no second menu start is recorded.
		assertNull(shadowOf(splash).getNextStartedActivity());
		// Only the two headers are asked: unchanged versions download nothing.
		assertEquals(Arrays.asList("config/configHeader", "xml/header"), CzwjServer.requests);
		// The cleared bus list is filled again, this time from the stored config file.
		assertEquals(2, CherryBuyData.buses.size());

		// A changed version downloads that file alone again.
		splash.getSharedPreferences("chaozhouwanjia", Context.MODE_PRIVATE).edit()
				.putString("localVersion", "old").commit();
		CzwjServer.requests.clear();
		// The method reference evaluates splash() once, here, so a single splash is built and then
		// polled until it finishes.
		StartApp.until(splash()::isFinishing);
		// Only the config file is fetched again, since the altered localVersion no longer matches;
		// the page file is left alone.
		assertEquals(Arrays.asList("config/configHeader", "xml/header", "config/config.xml"), CzwjServer.requests);
	}

	@Test
	public void noDataAndNoNetworkAsksForTheWirelessSettings() throws Exception {
		CzwjServer.stop();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the platform reports no connectivity.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity splash = splash();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_text).getVisibility());
		StartApp.until(() -> dialogTitle() != null);
		assertEquals("没有可用的网络", dialogTitle());
		dialogButton(POSITIVE);
		// The positive button starts the system's wireless settings screen, named by class.
		assertEquals("com.android.settings.WirelessSettings", started(splash));
	}

	@Test
	public void noDataAndNoServerSaysTheServerCannotBeReached() throws Exception {
		// The server is down but the default network remains, so the start gets the
		// server-unreachable dialog instead.
		CzwjServer.stop();
		Activity splash = splash();
		StartApp.until(() -> dialogTitle() != null);
		assertEquals("服务器无法连接", dialogTitle());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
