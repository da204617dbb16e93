/*
 * Startup screen that loads two cached XML files into the shared CherryBuyData lists, then checks
 * each file against a remote version number and downloads a fresh copy when the versions differ.
 * onCreate parses both cached files first and, when both yield data, opens TotalActivity at once;
 * otherwise it shows a waiting message. Two version tasks then run. Each either reports at once or
 * hands off to a download task that rewrites the file, stores the new version in preferences and
 * re-parses it. Every path ends in afterTask, which waits for both reports before it leaves the
 * splash or shows an error dialog.
 */
package com.taldarex.mobile.mip.cherry;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.util.XmlDom;
import com.taldarex.mobile.mip.utils.Bus;
import com.taldarex.mobile.mip.utils.CherryBuyData;
import com.taldarex.mobile.mip.utils.Express;
import com.taldarex.mobile.mip.utils.MipActivity;
import com.taldarex.mobile.mip.utils.Station;
import com.taldarex.mobile.mip.utils.Urls;
import com.taldarex.mobile.view.widget.curlpageview.PageDetail;
import com.parse.Parse;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class SplashActivity extends MipActivity {
	/**
	 * Shared by all tasks for synchronous HTTP requests made on background threads.
	 */
	private AQuery aq;
	/**
	 * Private file that caches the bus, coach and express XML; resolveXml reads it and
	 * ConfigXmlDownloadTask overwrites it.
	 */
	private String HYCH_APPXML = "chaozhouwanjiaXml";
	/**
	 * Private file that caches the page-detail XML, read by resolveCherryXml and written by
	 * PageDetailsXmlDownloadTask.
	 */
	private String HYCH_APPXML2 = "chaozhouwanjiaXmlcherry";
	private String KEY_APPLICATION = "chaozhouwanjia";
	/**
	 * Holds one stored version per cached file, under "localVersion" and "localVersion2".
	 */
	private SharedPreferences sp;
	private TextView text;
	/**
	 * Counts finished version checks; afterTask acts only when it reaches 2. It is only touched
	 * from onPostExecute, which runs on the main thread.
	 */
	private int taskCount = 0 ;
	/**
	 * True once onCreate has opened TotalActivity from cached data, so afterTask only closes the
	 * splash instead of opening it a second time.
	 */
	private boolean isStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID",
				"YOUR_PARSE_CLIENT_KEY");
		aq = new AQuery(this);
		sp = getSharedPreferences(KEY_APPLICATION, Context.MODE_PRIVATE);
		text = (TextView) findViewById(R.id.splash_text);

		
		// Both parses run even if the first fails, since each fills its own part of CherryBuyData.
		boolean result1 = resolveXml();
		boolean result2 = resolveCherryXml();
		if (result1 && result2) {
			// The cached data is complete, so the main screen opens without waiting; the checks
			// below still run and may refresh the files behind it.
			Intent intent = new Intent(SplashActivity.this, TotalActivity.class);
			startActivity(intent);
			isStart = true;

		} else {
			// Nothing usable is cached yet, so the message stays visible until afterTask opens
			// TotalActivity or shows an error.
			text.setVisibility(View.VISIBLE);
		}
		// Each task calls afterTask once, either directly or through its download task, which is
		// how taskCount reaches 2.
		new ConfigXmlVersionTask().execute((Void) null, (Void) null);
		new PageDetailsVersionTask().execute((Void) null, (Void) null);

	}

	/**
	 * Returns true only when an active network exists and reports both connected and the CONNECTED
	 * state; a missing manager, a missing network or any exception gives false.
	 */
	public boolean checkNet(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo netWorkInfo = connectivityManager
						.getActiveNetworkInfo();
				if ((netWorkInfo != null) && (netWorkInfo.isConnected())) {
					return netWorkInfo.getState() == NetworkInfo.State.CONNECTED;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	// Runs once both version checks (config and page details) have finished
	private void afterTask() {
		taskCount++;
		// The first call only records that one check is done; the second call falls through.
		if (taskCount != 2) {
			return;
		} 
		// Data still empty after both checks means neither the cache nor a download supplied it;
		// the network state picks which dialog explains why.
		if(CherryBuyData.pageDetails.children.size() == 0 
				|| CherryBuyData.buses.size() == 0 || CherryBuyData.expresses.size() == 0 
				|| CherryBuyData.stations.size() == 0) {
			if (!checkNet(this)) {
				HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this).setTitle(
						"没有可用的网络").setMessage("请开启网络连接下载资源");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// The positive button opens the system wireless settings screen so the
						// user can turn on a connection.
						Intent mIntent = new Intent("/");
						ComponentName comp = new ComponentName(
								"com.android.settings",
								"com.android.settings.WirelessSettings");
						mIntent.setComponent(comp);
						mIntent.setAction("android.intent.action.VIEW");
						startActivity(mIntent);
					}
				}).setNeutralButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).create();
				builder.show();
			} else {
				// The network is up but data is still missing, so the server side is reported;
				// this dialog only closes itself.
				HoloAlertDialogBuilder builder = new HoloAlertDialogBuilder(this).setTitle(
						"服务器无法连接").setMessage("请联系服务器厂商");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).create();
				builder.show();
			}
		} else {
			// All data is present. If TotalActivity was already opened from the cache, only the
			// splash closes; otherwise TotalActivity opens now and then the splash closes.
			if (isStart) {
				this.finish();
			} else {
				Intent intent = new Intent(SplashActivity.this, TotalActivity.class);
				startActivity(intent);
				this.finish();
			} 
		}
	}

	public boolean resolveCherryXml() {
		boolean flag = false;
		// A missing file throws FileNotFoundException, an IOException, so the method returns false
		// and leaves CherryBuyData.pageDetails as it was.
		try (FileInputStream fis = openFileInput(HYCH_APPXML2)) {
			XmlDom xmlDom = new XmlDom(fis);
			// A file without "m" elements gives empty page details, not null.
			PageDetail pageDetail = new PageDetail();
			if(xmlDom != null) {
				List<XmlDom> mlists = xmlDom.tags("m");
				// Each "m" element replaces pageDetail, so only the last one is kept in
				// CherryBuyData.pageDetails.
				for(XmlDom mlist : mlists) {
					pageDetail = new PageDetail();
					pageDetail.id = mlist.attr("i");
					pageDetail.title = mlist.attr("ti");
					pageDetail.src = mlist.attr("pre");
					pageDetail.children = new ArrayList<PageDetail>();
					List<XmlDom> plists = mlist.tags("p");
					for(int i = 0; i < plists.size(); i++) {
						XmlDom plist = plists.get(i);
						PageDetail pd = new PageDetail();
						pd.id = plist.attr("i");
						pd.position = plist.attr("po");
						pd.title = plist.attr("ti");
						pd.desc = plist.attr("d");
						pd.type = plist.attr("ty");
						// A child's source is the parent's "pre" prefix, then its id, then its
						// type, so "img/" with id "3" and type ".jpg" gives "img/3.jpg".
						pd.src = pageDetail.src + pd.id + pd.type;
						pageDetail.children.add(pd);
					}
				} 
				CherryBuyData.pageDetails = pageDetail ;
			}
		} catch (SAXException | IOException e) {
			return flag;
		}
		// Success means a parsed "m" element supplied an id; page details with a null id count as
		// not loaded.
		if(CherryBuyData.pageDetails.id != null ) {
			flag = true;
		} 
		return flag;
	}
	public boolean resolveXml() {
		boolean flag = false;
		// A missing file throws before the lists are cleared, and so does a SAXException from
		// parsing, so earlier data survives either failure.
		try (FileInputStream fis = openFileInput(HYCH_APPXML)) {
			XmlDom xmlDom = new XmlDom(fis);
			// The lists are cleared only after the file parsed, so a reload replaces their
			// contents rather than appending to them.
			CherryBuyData.buses.clear();
			CherryBuyData.expresses.clear();
			CherryBuyData.stations.clear();
			if(xmlDom != null) {
				List<XmlDom> bLists = xmlDom.tags("bus");
				for(int i = 0; i < bLists.size(); i++) {
					XmlDom blist = bLists.get(i);
					Bus bus = new Bus();
					bus.lineid = blist.attr("i");
					bus.form = blist.attr("f");
					bus.to = blist.attr("t");
					bus.morningBus = blist.attr("s");
					bus.lastBus = blist.attr("e");
					bus.price = blist.attr("p");
					List<XmlDom> sLists = blist.tags("stop");
					for(int j = 0; j < sLists.size(); j++) {
						XmlDom slist = sLists.get(j);
						// Stop names come from element text, not attributes, in document order.
						bus.stops.add(slist.text());
					}
					CherryBuyData.buses.add(bus);
				} 
				List<XmlDom> cLists = xmlDom.tags("coach");
				for(XmlDom clist :cLists){
					Station station = new Station();
					station.from = clist.attr("f");
					station.to = clist.attr("t");
					station.price = clist.attr("p");
					station.stop = clist.attr("stop");
					station.time = clist.attr("time");
					station.timeSpend = clist.attr("ts");
					station.type = clist.attr("tp");
					CherryBuyData.stations.add(station);
				}
				List<XmlDom> elists = xmlDom.tags("express");
				for(XmlDom elist : elists) {
					Express express = new Express();
					express.tel = elist.attr("t");
					express.name = elist.attr("n");
					CherryBuyData.expresses.add(express);
				}
			}
		} catch (SAXException e) {
			e.printStackTrace();
			return flag;
		} catch (IOException e) {
			return flag;
		}
		// Returns true only when all three lists got at least one entry; any empty section counts
		// as failure.
		if(CherryBuyData.buses.size() != 0 && CherryBuyData.expresses.size() !=0 
				&& CherryBuyData.stations.size() != 0 ) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Fetches the config XML and stores it, then re-parses it and reports to afterTask as the
	 * config check's result.
	 */
	class ConfigXmlDownloadTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			// The return value is ignored here; afterTask tests the lists itself.
			resolveXml();
			afterTask();
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(String... params) {

			// params[0] is the remote version that caused this download; it is stored only after
			// the body is written.
			String remoteContentVersion = params[0];
			AjaxCallback<String> cb = new AjaxCallback<String>();
			cb.type(String.class).url(Urls.urlConfigXml);
			aq.sync(cb);
			// getResult is null when the request failed, so nothing is written and the old file
			// and version stay.
			String xml = cb.getResult();
			if (xml != null) {
				FileOutputStream fos = null;
				try {
					fos = openFileOutput(HYCH_APPXML, Context.MODE_PRIVATE);
					fos.write(xml.getBytes());
					fos.close();
					// The version is only stored once the body is written. A failed request or
					// write leaves the old version, so the next launch tries again.
					sp.edit().putString("localVersion", remoteContentVersion)
							.commit();
				} catch (FileNotFoundException e) {
					e.printStackTrace();

				} catch (IOException e) {
					e.printStackTrace();

				} finally {
					try {
						if (fos != null) {
							fos.close();
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
			return null;
		}

	}

	/**
	 * Compares the stored config version with the server's, then either reports done or starts
	 * ConfigXmlDownloadTask.
	 */
	class ConfigXmlVersionTask extends AsyncTask<Void, Void, Boolean> {
		public String getLoadContentVersion() {
			String localContentVersion = "0";
			// With no lists to hold data, the stored version is ignored and "0" is returned, so a
			// download follows unless the server also says "0".
			if(CherryBuyData.buses == null || CherryBuyData.expresses == null){
				return localContentVersion;
			}else{
				localContentVersion = sp.getString("localVersion", "0");
				return localContentVersion;
			}
		}

		public String getRomoteContentVersion() {
			AjaxCallback<String> cb = new AjaxCallback<String>();
			cb.type(String.class).url(Urls.urlConfigXmlRemoteVersion);
			cb.header("User-Agent", Urls.getUserAgent(SplashActivity.this));
			aq.sync(cb);
			cb.getStatus().getCode();
			String remoteContentVersion = cb.getResult();
			if (remoteContentVersion == null) {
				// A failed request yields "-1", which differs from the default "0" and so starts a
				// download attempt.
				remoteContentVersion = "-1";
			}
			return remoteContentVersion;

		}

		/**
		 * Equal strings mean the cache is current; any difference, including "-1" against a stored
		 * version, starts a download and returns true.
		 */
		public Boolean check(String localContentVersion,
				String remoteContentVersion) {
			if (localContentVersion.equals(remoteContentVersion)) {
				return false;

			} else {
				new ConfigXmlDownloadTask().execute(remoteContentVersion, null);
				return true;
			}

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String localContentVersion = getLoadContentVersion();
			String remoteContentVersion = getRomoteContentVersion();
			return check(localContentVersion, remoteContentVersion);
		}

		@Override
		protected void onPostExecute(Boolean isWait4Download) {
			// True means a download task now owns the afterTask call, so calling it here as well
			// would count this check twice.
			if (!isWait4Download) {
				afterTask();
			}
			super.onPostExecute(isWait4Download);
		}

	}
	/**
	 * Runs the same check as ConfigXmlVersionTask for the page-detail file, using "localVersion2"
	 * and a separate remote version URL.
	 */
	class PageDetailsVersionTask extends AsyncTask<Void, Void, Boolean> {
		public String getLoadContentVersion() {
			String localContentVersion = "0";
			if(CherryBuyData.pageDetails == null){
				return localContentVersion;
			}else{
				localContentVersion = sp.getString("localVersion2", "0");
				return localContentVersion;
			}
		}

		public String getRomoteContentVersion() {
			AjaxCallback<String> cb = new AjaxCallback<String>();
			cb.type(String.class).url(Urls.urlXmlRemoteVersionCherry);
			cb.header("User-Agent", Urls.getUserAgent(SplashActivity.this));
			aq.sync(cb);
			String remoteContentVersion = cb.getResult();
			if (remoteContentVersion == null) {
				remoteContentVersion = "-1";
			}
			return remoteContentVersion;

		}

		public Boolean check(String localContentVersion,
				String remoteContentVersion) {
			if (localContentVersion.equals(remoteContentVersion)) {
				return false;

			} else {
				downLoadXML(remoteContentVersion);
				return true;
			}

		}

		public void downLoadXML(String remoteContentVersion) {
			new PageDetailsXmlDownloadTask().execute(remoteContentVersion, null);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String localContentVersion = getLoadContentVersion();
			String remoteContentVersion = getRomoteContentVersion();
			return check(localContentVersion, remoteContentVersion);
		}

		@Override
		protected void onPostExecute(Boolean isWait4Download) {
			if (!isWait4Download) {
				afterTask();
			}
			super.onPostExecute(isWait4Download);
		}

	}

	/**
	 * Downloads the page-detail XML. Like ConfigXmlDownloadTask, it writes the file and stores
	 * "localVersion2" only when the request returned a body, and it always re-parses and reports
	 * afterwards.
	 */
	class PageDetailsXmlDownloadTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			// Re-parses whatever file is now present, new or old, before counting this check as
			// finished.
			resolveCherryXml();
			afterTask();
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(String... params) {

			String remoteContentVersion = params[0];
			AjaxCallback<String> cb = new AjaxCallback<String>();
			cb.type(String.class).url(Urls.urlpageDetailsXml);
			cb.header("User-Agent", Urls.getUserAgent(SplashActivity.this));
			aq.sync(cb);
			String xml = cb.getResult();
			if (xml != null) {
				FileOutputStream fos = null;
				try {
					fos = openFileOutput(HYCH_APPXML2, Context.MODE_PRIVATE);
					fos.write(xml.getBytes());
					fos.close();
					sp.edit().putString("localVersion2", remoteContentVersion)
							.commit();
				} catch (FileNotFoundException e) {
					e.printStackTrace();

				} catch (IOException e) {
					e.printStackTrace();

				} finally {
					try {
						if (fos != null) {
							fos.close();
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
			return null;
		}

	}
}
