/*
 * Builds one text row per bus line from the shared CherryBuyData.buses list and shows the rows in
 * a plain list, in the list's order. Each row spans three lines: the line id with both ends, then
 * first bus, last bus and fare, then the stops. An empty bus list gives an empty screen.
 */
package com.taldarex.mobile.mip.cherry;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldarex.mobile.mip.utils.Bus;
import com.taldarex.mobile.mip.utils.CherryBuyData;
import com.taldarex.mobile.mip.utils.MipActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bus lines held in CherryBuyData.buses with their ends, first and last bus, fare and
 * stops.
 */
public class BusLineTotalActivity extends MipActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.busline_listview);
		List<String> rows = new ArrayList<String>();
		// The rows are copied from the shared list only when the screen is created, so later
		// changes to CherryBuyData.buses appear only after the screen is opened again.
		for (Bus bus : CherryBuyData.buses) {
			// TextUtils.join puts "、" between the stops, so stops ["A", "B", "C"] read "A、B、C",
			// and a line with no stops leaves the text after the label empty.
			rows.add(bus.lineid + "路： " + bus.form + " — " + bus.to
					+ "\n首班车： " + bus.morningBus + "  末班车： " + bus.lastBus
					+ "  票价： " + bus.price + "元"
					+ "\n途径站点： " + TextUtils.join("、", bus.stops));
		}
		ListView listView = (ListView) findViewById(R.id.busline_listview);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
