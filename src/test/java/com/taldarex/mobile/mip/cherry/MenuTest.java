/*
 * Launches the main menu through StartApp and checks where its taps lead. Each of five tiles must
 * start its own screen, and each of ten topic tiles must start the feed screen with the topic's
 * name in the "type" extra. A menu item chosen by its label must open the QR screen with its image
 * set. A second test opens the station, express and bus screens and checks the rows their lists
 * hold, including a view that is recycled and rebound.
 */
package com.taldarex.mobile.mip.cherry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** The main menu and the screens it opens. */
public class MenuTest extends AppTestBase {

	@Test
	public void eachTileOpensItsScreenAndTheAboutItemTheQrCode() throws Exception {
		Activity total = StartApp.launch();
		// Parallel arrays: the tile at index i must start the screen class at the same index, so
		// both arrays must keep the same order and length.
		int[] tiles = { R.id.total_cherry, R.id.total_order, R.id.total_express, R.id.total_station, R.id.total_busline };
		Class<?>[] screens = { CherryInfoActivity.class, OrderPrimaryActivity.class, ExpressActivity.class,
				StationActivity.class, BusLineTotalActivity.class };
		for (int i = 0; i < tiles.length; i++) {
			total.findViewById(tiles[i]).performClick();
			// getNextStartedActivity takes the recorded start off the queue, so each pass checks
			// only the start caused by its own click.
			assertEquals(screens[i].getName(), shadowOf(total).getNextStartedActivity().getComponent().getClassName());
		}
		int[] topics = { R.id.total_backpackers, R.id.total_carfriendclub, R.id.total_estate, R.id.total_friends,
				R.id.total_pastime, R.id.total_eat, R.id.total_photograph, R.id.total_zengnengliang, R.id.total_bagua,
				R.id.total_activity };
		// Each topic's name resource sits at the same index as its tile; the feed screen must
		// receive the resolved text, not the id.
		int[] names = { R.string.total_backpackers, R.string.total_carfriendclub, R.string.total_estate,
				R.string.total_friends, R.string.total_pastime, R.string.total_eat, R.string.total_photograph,
				R.string.total_zengnengliang, R.string.total_bagua, R.string.total_activity };
		for (int i = 0; i < topics.length; i++) {
			total.findViewById(topics[i]).performClick();
			Intent feed = shadowOf(total).getNextStartedActivity();
			assertEquals(MicrobloggingActivity.class.getName(), feed.getComponent().getClassName());
			assertEquals(total.getString(names[i]), feed.getStringExtra("type"));
		}
		menu(total, "关于");
		Activity qrcode = StartApp.open(total);
		assertEquals(QrcodeActivity.class, qrcode.getClass());
		// A non-null drawable shows that the QR image was put into the view when the screen was
		// created.
		assertNotNull(((ImageView) qrcode.findViewById(R.id.qrcode_image)).getDrawable());
	}

	@Test
	public void listsShowTheConfigFile() throws Exception {
		Activity total = StartApp.launch();
		ListView stations = (ListView) click(total, R.id.total_station).findViewById(R.id.station_listview);
		assertEquals(3, stations.getCount());
		// Passing null as the convertView makes the adapter build a fresh row for the second
		// station.
		View row = stations.getAdapter().getView(1, null, stations);
		assertEquals("深圳", ((TextView) row.findViewById(R.id.station_to)).getText().toString());
		assertEquals("130元", ((TextView) row.findViewById(R.id.station_price)).getText().toString());
		// A recycled row shows its new station.
		stations.getAdapter().getView(2, row, stations);
		// Because row was handed in as the convertView for position 2, this text shows the reused
		// view was rebound to the third station rather than left with the second one's stops.
		assertEquals("途径站点： 饶平", ((TextView) row.findViewById(R.id.station_stop)).getText().toString());

		ListView expresses = (ListView) click(total, R.id.total_express).findViewById(R.id.express_listview);
		assertEquals(2, expresses.getCount());
		// Express items are plain strings: the name, a line break, then the phone line.
		assertEquals("顺丰速运\n电话： 95338", expresses.getItemAtPosition(0));

		ListView buses = (ListView) click(total, R.id.total_busline).findViewById(R.id.busline_listview);
		assertEquals(2, buses.getCount());
		// A bus item joins three lines: the route with its two ends, then the times and fare, then
		// its stops.
		assertEquals("5路： 古城 — 樱桃园\n首班车： 07:00  末班车： 19:30  票价： 3元\n途径站点： 古城、东门、樱桃园",
				buses.getItemAtPosition(1));
	}
}
