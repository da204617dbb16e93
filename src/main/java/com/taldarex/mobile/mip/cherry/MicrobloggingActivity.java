/*
 * Shows one chapter of microblog items, the one for the category passed in as "type", in a
 * pull-to-refresh list. On start, extZipFileList unpacks sdDir/data.zip into the SD card root.
 * resolveWeiboXml then parses the extracted XML into the static CherryBuyData.chapters list, and
 * refreshUI picks the chapter titled "#type#" and binds its items through MicroBlogAdapter. When
 * that first parse yields no chapter, and on every pull or update action, DownloadWeiboXml fetches
 * Urls.weiboXml in the background and repeats the parse and bind on the UI thread.
 */
package com.taldarex.mobile.mip.cherry;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.util.XmlDom;
import com.taldarex.mobile.mip.utils.CherryBuyData;
import com.taldarex.mobile.mip.utils.Item;
import com.taldarex.mobile.mip.utils.Microblogging;
import com.taldarex.mobile.mip.utils.MipActivity;
import com.taldarex.mobile.mip.utils.Urls;
import com.taldarex.mobile.mip.utils.Weibo;

import eu.erikw.PullToRefreshListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.xml.sax.SAXException;

public class MicrobloggingActivity extends MipActivity{
	public List<Microblogging> microblogs = new ArrayList<Microblogging>();
	public PullToRefreshListView listview;
	public String sdDir, filename;
	private AQuery aq;
	public int itemid;

	/**
	 * Chapter titles in the same order as CherryBuyData.chapters, rebuilt on every refreshUI.
	 */
	public List<String> titles = new ArrayList<String>();
	public List<Item> wbitems = new ArrayList<Item>();
	/**
	 * Index of the chapter on screen; it keeps its last value between refreshes.
	 */
	public int number;
	public String type;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both items are added without ids, so onOptionsItemSelected tells them apart by comparing
		// titles with the same string resources.
		menu.add(getResources().getString(R.string.update)).setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(getResources().getString(R.string.weibo)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {    
		switch (item.getItemId()) {
		       // Respond to the action bar's Up/Home button
		case android.R.id.home:
		    this.finish();
		break;
		}
		if (item.getTitle().equals(getResources().getString(R.string.weibo))) {
		    // Passes the current type on under the same "type" key this activity reads.
		    Intent sendintent = new Intent(this, SendMicrobloggingActivity.class);
		    Bundle bundle = new Bundle();
		    bundle.putString("type", type);
		    sendintent.putExtras(bundle);
		    startActivity(sendintent);
		}
		if (item.getTitle().equals(getResources().getString(R.string.update))) {
			new DownloadWeiboXml().execute(null,null);
		}
		return super.onOptionsItemSelected(item);
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.microblogging_listview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		aq = new AQuery(this);
		sdDir = Environment.getExternalStorageDirectory().toString();
		// Last path segment of the download URL; for example, a URL ending in /files/data.zip
		// gives data.zip, and the download is saved under sdDir with that name.
		filename = Urls.weiboXml.substring(Urls.weiboXml.lastIndexOf("/") + 1);
		// Requires the starting intent to carry extras with a "type" string, used as the action
		// bar title and to select the chapter.
		type = this.getIntent().getExtras().getString("type");
		getSupportActionBar().setTitle(type);
		listview = (PullToRefreshListView) findViewById(R.id.microblogging);
		listview.setCacheColorHint(0);
	    listview.setScrollbarFadingEnabled(true);
		listview.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				new DownloadWeiboXml().execute(null,null);
			}
		});

		// Cached data is tried first; the network is used only when parsing it gives no chapter at
		// all.
		if (!resolveWeiboXml()) 
			new DownloadWeiboXml().execute(null,null);
		else {	
			refreshUI();
		}
	}

	private static void extZipFileList(String zipFileName, String extPlace
	) {
		try (ZipInputStream zipInput = new ZipInputStream(new FileInputStream(
					zipFileName))) {
			ZipEntry entry = null;
			// Entry names are appended to extPlace as a plain string prefix, not as a
			// subdirectory, so the files land in extPlace's parent, which is the directory entries
			// are checked against.
			File extFile = new File(extPlace).getAbsoluteFile();
			File baseDir = extFile.getParentFile() != null ? extFile.getParentFile() : extFile;
			while ((entry = zipInput.getNextEntry()) != null) {
				String entryName = entry.getName();
				// For example, with extPlace sdDir/czwj, an entry named data.xml is written to
				// sdDir/czwjdata.xml, the path resolveWeiboXml opens.
				File target = new File(extPlace + entryName);
				// Entries whose canonical path falls outside baseDir, such as names containing
				// "..", are skipped without writing anything.
				if (!isWithin(baseDir, target)) {
					zipInput.closeEntry();
					continue;
				}
				try (FileOutputStream fs = new FileOutputStream(target)) {
					int len = 0;
					byte[] buffer = new byte[1024];
					while ((len = zipInput.read(buffer)) > 0) {
						fs.write(buffer, 0, len);
					}
				}
				zipInput.closeEntry();
			}
			Log.e("extZipFileList", "解压文件成功 ");
		} catch (IOException e) {
			Log.e("extZipFileList", "解压文件失败 ");
		}
	}

	private static boolean isWithin(File dir, File target) throws IOException {
		// The trailing separator makes the prefix test match whole directories, so /sdcard2/x does
		// not count as inside /sdcard.
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		return target.getCanonicalPath().startsWith(base);
	}

	/**
	 * 
	 * @param srcUrlStr
	 *            String 下载zip文件的地址
	 * 
	 * @param descFilePath
	 *            String 文件保存到本地的路径
	 * 
	 * @return Boolean,false失败， true成功
	 * 
	 * @exception IOException
	 */
	public Boolean downloadZip(String srcUrlStr, String descFilePath,
			int timeout) throws IOException {

		// Copies only the first entry of the zip served at srcUrlStr into a new zip at
		// descFilePath, with that entry's metadata and DEFLATED compression. It returns false when
		// reading or writing throws an IOException, and true otherwise.
		boolean isSuccess = true;

		ZipOutputStream zos = null;
		ZipInputStream zis = null;

		try {

			// 构造URL
			URL url = new URL(srcUrlStr);

			// 打开连接
			URLConnection urlcon = url.openConnection();

			// 获取内容长度
			int filesize = urlcon.getContentLength();
			urlcon.setReadTimeout(timeout);

			zis = new ZipInputStream(urlcon.getInputStream());

			ZipEntry ent = zis.getNextEntry();
			// A body that is no zip, or an empty one, counts as a failed download and leaves the
			// local zip as it was.
			if (ent == null)
				throw new ZipException("no entry in " + srcUrlStr);

			// The output file is opened only after a first entry is confirmed, so a failed fetch
			// never truncates the existing file.
			zos = new ZipOutputStream(new FileOutputStream(new File(
					descFilePath)));

			zos.setMethod(ZipOutputStream.DEFLATED);
			zos.putNextEntry(ent);

			int readedBytes = 0;
			int intBufSize = 100000;

			// content length is -1 when the server does not send it
			if (filesize > 0 && filesize < 100000)
				intBufSize = filesize;

			// The buffer is capped at 100000 bytes: a reported length of 4200 gives a 4200-byte
			// buffer, while -1 or 250000 gives 100000.
			byte[] buf = new byte[intBufSize];
			while ((readedBytes = zis.read(buf, 0, intBufSize)) != -1) {
				zos.write(buf, 0, readedBytes);
			}

			// Streams closed here are closed again in finally; the finally closes cover the case
			// where an exception skipped these lines, and any IOException thrown there leaves the
			// method.
			zis.close();
			zos.flush();
			zos.close();
		} catch (IOException e) {
			isSuccess = false;
		} finally {
			if (zis != null) {
				zis.close();
			}
			if (zos != null) {
				zos.close();
			}

		}
		return isSuccess;
	}

	class DownloadWeiboXml extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground whether or not the download succeeded, so
			// a failed download re-shows whatever was parsed before.
			resolveWeiboXml();
			refreshUI();
			// Ends the pull-to-refresh indicator, which also runs when the update menu item
			// started the task.
			listview.onRefreshComplete();
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A download failure is only printed; onPostExecute still runs.
			try {
				// download zip to sd card
				downloadZip(Urls.weiboXml, sdDir + "/" + filename, 10000);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Returns true only when at least one <c> chapter was parsed. Each <c> becomes a Weibo titled
	 * by its "title" attribute, and each <i> inside it becomes an Item read from its attributes.
	 */
	public boolean resolveWeiboXml() {
		try {
			extZipFileList(sdDir + "/data.zip", sdDir + "/czwj");
			XmlDom warpperlist;
			try (InputStream fis = new FileInputStream(new File(sdDir
					+ "/czwjdata.xml"))) {
				warpperlist = new XmlDom(fis);
			}
			// The shared list is cleared only after the XML was read, so a missing or unreadable
			// file returns false and leaves the earlier chapters in place.
			CherryBuyData.chapters.clear();
			if (warpperlist != null) {
				List<XmlDom> cLists = warpperlist.tags("c");

				for (int j = 0; j < cLists.size(); j++) {
					XmlDom clist = cLists.get(j);
					Weibo chapater = new Weibo();
					chapater.title = clist.attr("title");
					Log.e("chapter", "chapter.title="+chapater.title);
					List<XmlDom> iLists = clist.tags("i");

					for (int i = 0; i < iLists.size(); i++) {
						XmlDom ilist = iLists.get(i);
						Item item = new Item();
						item.text = ilist.attr("text");
						item.ori_text = ilist.attr("ori_text");
						item.date = ilist.attr("time");
						item.url1 = ilist.attr("p1");
						item.url2 = ilist.attr("p2");
						item.url3 = ilist.attr("p3");
						item.top = ilist.attr("top");
						
						Log.e("item", "item.ori_text="+item.ori_text);
						Log.e("item", "item.top="+item.top);
						
						chapater.items.add(item);
					}
					Log.e("time", "before sort -------------");
					for (Item watemp : chapater.items) {
						Log.e("time", watemp.top + " "
								+ watemp.ori_text);
					}
					// Items within a chapter are ordered by Item's own compareTo; the logs around
					// this call print the order before and after sorting.
					Collections.sort(chapater.items, new WBComparator());
					Log.e("time", "after sort -------------");
					for (Item watemp : chapater.items) {
						Log.e("time", watemp.top + " "
								+ watemp.ori_text);
					}
					CherryBuyData.chapters.add(chapater);
				}
			}
		} catch (SAXException e) {
			e.printStackTrace();
			return false;
		} catch (IOException ffe) {
			return false;
		}
		if (CherryBuyData.chapters.size() == 0)
			return false;
		else
			return true;
	}

	public void refreshUI() {
		titles.clear();
		for (int i = 0; i < CherryBuyData.chapters.size(); i++) {
			Weibo chapater = CherryBuyData.chapters.get(i);
			titles.add(chapater.title);
			Log.e("chapater.title", chapater.title);
		}
		int i=0;
		for (i = 0; i < titles.size(); i++) {
			String title = titles.get(i);
			// A chapter matches when its title is the type wrapped in '#', e.g. type news matches
			// the title #news#. With no match, number keeps its previous value, 0 on the first
			// run.
			if (title.equals("#" + type + "#")) {
				number = i;
				Log.e("number", "number="+number);
				break;
			}
		}

		// The bounds check keeps a stale number from indexing past a shorter chapter list after a
		// refresh.
		if (CherryBuyData.chapters != null && number < CherryBuyData.chapters.size())
			if (CherryBuyData.chapters.get(number) != null) {
				wbitems = CherryBuyData.chapters.get(number).items;
				// A new adapter is set on each refresh, so the list always shows the current
				// chapter's items.
				MicroBlogAdapter microBlogAdapter = new MicroBlogAdapter(this, wbitems);
				listview.setAdapter(microBlogAdapter);
			}
	}

	class MicroBlogAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<Item> list;
		Context mContext;

		public MicroBlogAdapter(Context context, List<Item> list) {
			this.mContext = context;
			this.inflater = LayoutInflater.from(mContext);
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vholder;
			Item item = list.get(position);
			// Rows are inflated once and their child views cached in a ViewHolder tag for reuse.
			if (convertView == null) {
				vholder = new ViewHolder();
				convertView = inflater.inflate(R.layout.microblogging_view,
						parent, false);
				vholder.info = (TextView) convertView
						.findViewById(R.id.microblogging_info);
				vholder.comment = (TextView) convertView
						.findViewById(R.id.microblogging_commnet);
				vholder.date = (TextView) convertView
						.findViewById(R.id.microblogging_date);
				vholder.top = (ImageView) convertView
						.findViewById(R.id.microblogging_top);
				vholder.image = (ImageView) convertView
						.findViewById(R.id.microblogging_image);
				convertView.setTag(vholder);
			}
			vholder = (ViewHolder) convertView.getTag();

			vholder.info.setText(item.ori_text);
			// Visibility is set in both branches because a recycled row may carry the state of
			// another item.
			if (item.ori_text == null||item.ori_text.equals(""))
				vholder.info.setVisibility(View.GONE);
			else
				vholder.info.setVisibility(View.VISIBLE);
			vholder.comment.setText(item.text);
			if (item.text == null||item.text.equals(""))
				vholder.comment.setVisibility(View.GONE);
			else
				vholder.comment.setVisibility(View.VISIBLE);
			vholder.date.setText(item.date);
			if (item.url1 == null || item.url1.trim().equals(""))
				vholder.image.setVisibility(View.GONE);
			else {
				vholder.image.setVisibility(View.VISIBLE);
				// AQuery loads url1 with memory and file caching enabled.
				aq.id(vholder.image)
						.image(item.url1, true, true);
			}

			// The tag carries this row's item, so the shared listener reads the item of the row
			// actually tapped.
			vholder.image.setTag(item);
			vholder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageView imageView = (ImageView) v;
					Item item = (Item) imageView.getTag();
					Intent intent = new Intent(MicrobloggingActivity.this,
							ShowBigImageActivity.class);
					Bundle bundle = new Bundle();
					Boolean isWifi = Urls.checkNetworkConnection(MicrobloggingActivity.this);
					// When Urls.checkNetworkConnection returns false, url2 is passed to
					// ShowBigImageActivity; otherwise url3 is passed.
					if (!isWifi) {
						bundle.putString("url", item.url2);
						Log.e("url", "url2="+item.url2);
						intent.putExtras(bundle);
					} else {
						bundle.putString("url", item.url3);
						intent.putExtras(bundle);
					}
					startActivity(intent);
				}
			});
			if (item.isTop())
				vholder.top.setVisibility(View.VISIBLE);
			else
				vholder.top.setVisibility(View.GONE);

			return convertView;

		}
	}

	class ViewHolder {
		TextView comment;
		TextView info;
		TextView date;
		ImageView top;
		ImageView image;
	}

	class WBComparator implements Comparator<Item> {

		@Override
		public int compare(Item lhs, Item rhs) {
			// Delegates to Item.compareTo, so the order is whatever Item defines.
			return lhs.compareTo(rhs);
		}

	}
}
