/*
 * Builds one two-line row per express company from CherryBuyData.expresses, with the name above
 * the phone, and shows the rows in a plain list in the list's order.
 */
package com.taldarex.mobile.mip.cherry;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldarex.mobile.mip.utils.CherryBuyData;
import com.taldarex.mobile.mip.utils.Express;
import com.taldarex.mobile.mip.utils.MipActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the express companies held in CherryBuyData.expresses, each with its phone number.
 */
public class ExpressActivity extends MipActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.express_listview);
		List<String> rows = new ArrayList<String>();
		for (Express express : CherryBuyData.expresses) {
			// The rows are copied once at creation, so later changes to the shared list show only
			// when the screen is created again.
			rows.add(express.name + "\n电话： " + express.tel);
		}
		ListView listView = (ListView) findViewById(R.id.express_listview);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
