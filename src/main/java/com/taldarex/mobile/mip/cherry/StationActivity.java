/*
 * Shows the coach entries held in CherryBuyData.stations as a scrolling list. onCreate binds a
 * StationAdapter to that list. The adapter fills each row from one Station through a ViewHolder
 * kept in the row's tag, and the action bar home button closes the screen.
 */
package com.taldarex.mobile.mip.cherry;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.taldarex.mobile.mip.utils.CherryBuyData;
import com.taldarex.mobile.mip.utils.MipActivity;
import com.taldarex.mobile.mip.utils.Station;

import java.util.List;

public class StationActivity extends MipActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.station_listview);
		ListView listView = (ListView) this.findViewById(R.id.station_listview);
		// The adapter keeps the shared list itself, so rows show whatever CherryBuyData.stations
		// holds when each row is drawn.
		StationAdapter stationAdapter = new StationAdapter(this, CherryBuyData.stations);

		listView.setAdapter(stationAdapter);
		// A transparent cache color hint stops the list from painting a solid background behind
		// rows while scrolling.
		listView.setCacheColorHint(0);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home (up) button closes this screen and returns to the previous one.
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	class StationAdapter extends BaseAdapter {
		LayoutInflater inflater;
		Context mContext;
		List<Station> list;

		public StationAdapter(Context context, List<Station> list) {
			mContext = context;
			inflater = LayoutInflater.from(mContext);
			this.list = list;
		}

		public int getCount() {
			return this.list.size();
		}

		/**
		 * A single row layout means every recycled view carries a ViewHolder tag.
		 */
		public int getViewTypeCount() {
			return 1;
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		/**
		 * Rows have no ids of their own, so the position serves as the id.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = new ViewHolder();
			// A fresh row is inflated and its seven text views are looked up once, then stored in
			// the tag so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.station_view, parent, false);
				viewHolder.from = (TextView) convertView
						.findViewById(R.id.station_from);
				viewHolder.to = (TextView) convertView
						.findViewById(R.id.station_to);
				viewHolder.price = (TextView) convertView
						.findViewById(R.id.station_price);
				viewHolder.time = (TextView) convertView
						.findViewById(R.id.station_time);
				viewHolder.timeSpend = (TextView) convertView
						.findViewById(R.id.station_timespend);
				viewHolder.type = (TextView) convertView
						.findViewById(R.id.station_type);
				viewHolder.stop = (TextView) convertView
						.findViewById(R.id.station_stop);

				convertView.setTag(viewHolder);
				viewHolder.from.setText(list.get(position).from);
				viewHolder.to.setText(list.get(position).to);
				// The price gets a unit suffix, and time, duration and stops get text labels in
				// front; both branches bind the same fields.
				viewHolder.price.setText(list.get(position).price + "元");
				viewHolder.time.setText("发车时间： " + list.get(position).time);
				viewHolder.timeSpend.setText("运行时间： "
						+ list.get(position).timeSpend);
				viewHolder.type.setText(list.get(position).type);
				viewHolder.stop.setText("途径站点： " + list.get(position).stop);

			} else {
				// Recycled rows reuse the stored holder and only rebind the text for the new
				// position.
				viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.from.setText(list.get(position).from);
				viewHolder.to.setText(list.get(position).to);
				viewHolder.price.setText(list.get(position).price + "元");
				viewHolder.time.setText("发车时间： " + list.get(position).time);
				viewHolder.timeSpend.setText("运行时间： "
						+ list.get(position).timeSpend);
				viewHolder.type.setText(list.get(position).type);
				viewHolder.stop.setText("途径站点： " + list.get(position).stop);
			}
			return convertView;
		}
	}

	/**
	 * Caches one row's text views, one instance per inflated row.
	 */
	class ViewHolder {
		TextView from;
		TextView price;
		TextView stop;
		TextView time;
		TextView timeSpend;
		TextView to;
		TextView type;

	}
}
