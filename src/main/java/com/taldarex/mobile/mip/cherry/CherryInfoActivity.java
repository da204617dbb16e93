/*
 * Shows a page-curl viewer of images, loaded through an ImagePageManager built from
 * CherryBuyData.pageDetails, and lets the user open an order screen from the action bar. onCreate
 * either asks before downloading or starts loading at once. The DetailLoader task runs the load
 * off the UI thread, then calls afterLoaded or offers a retry. afterLoaded attaches the manager to
 * the PageWidget and routes touches through a GestureDetector. Its listener picks the turn
 * direction on the first scroll and draws the current and next pages, while onUp finishes the
 * turn; pageIndex and pageDirection are the state these touch handlers share, and download
 * progress reaches the text view through mHandler.
 */
package com.taldarex.mobile.mip.cherry;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.taldarex.mobile.mip.utils.CherryBuyData;
import com.taldarex.mobile.mip.utils.MipActivity;
import com.taldarex.mobile.view.widget.curlpageview.ImagePageDownLoadProgressor;
import com.taldarex.mobile.view.widget.curlpageview.ImagePageManager;
import com.taldarex.mobile.view.widget.curlpageview.PageDetail;
import com.taldarex.mobile.view.widget.curlpageview.PageWidget;
import com.taldarex.mobile.view.widget.poplist.QuickAction;

public class CherryInfoActivity extends MipActivity implements
		ImagePageDownLoadProgressor {
	// ========================================================
	// static final variables
	// ========================================================
	public static final String TAG = "CherryInfoActivity";
	public int windowSizeWidth = 480;

	// ========================================================
	// class variables
	// ========================================================
	protected Intent aboutIntent = new Intent();
	protected Intent settingIntent = new Intent();
	/** 没有向左向右翻页时为-1，向右翻页为1，向左翻页为2 */
	protected int pageDirection = -1;
	protected QuickAction quickAction;
	protected Handler popMenuDimisser;
	protected SharedPreferences sp;
	protected PageWidget mPageWidget;
	/** 页面索引 */
	private int pageIndex = 0;
	protected ImageView imAnchor;
	protected ActionBar ab;
	protected ImagePageManager pagefactory;
	protected GestureDetector mGestureDetector;
	protected boolean isSoundOn;// 设置是否已经打开声音
	protected SoundPool pool;// 声音池
	private int sourceid;
	private TextView progress;
	private int progressnm;
	private String message;
	/**
	 * Built when the activity is constructed, so handleMessage runs on the UI thread and may touch
	 * the progress view; showProgress posts to it from worker threads.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String message = (String) msg.obj;
			CherryInfoActivity.this.progress.setText(message);
			// progressnm is read when the message is handled, not when it was sent, so the text
			// hides once the latest value is exactly 100.
			if (progressnm == 100) {
				CherryInfoActivity.this.progress.setVisibility(View.GONE);
			}
		}
	};

	public boolean onCreateOptionsMenu(Menu menu) {
		// The item is given only a title, so onOptionsItemSelected recognizes it by comparing
		// titles rather than ids.
		MenuItem ab = menu.add(getResources().getString(R.string.order));
		ab.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;

		default:
			break;
		}
		// Runs after the switch for every item; the home case finishes the activity and still
		// falls through to super.
		if (getResources().getString(R.string.order).equals(item.getTitle())) {
			Intent intent = new Intent(this, OrderPrimaryActivity.class);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.cherryinfo);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		progress = (TextView) findViewById(R.id.cherry_progressbar_text);
		mPageWidget = (PageWidget) findViewById(R.id.pageWidget);
		PageDetail charpter = CherryBuyData.pageDetails;
		pagefactory = new ImagePageManager(mPageWidget, this, charpter);
		// 将Activity自己作为委托，否则回调无效
		pagefactory.delegateProgress = this;
		
		// When a download is needed the user must confirm first and cancelling closes the
		// activity; with nothing to download, loading starts immediately.
		boolean need2Download = pagefactory.need2Download();
		if (need2Download) {
			HoloAlertDialogBuilder b = new HoloAlertDialogBuilder(this).
					setTitle("是否需要同步下载").setMessage("同步介绍信息需要使用网络，请确保网络连接正常");

			b.setPositiveButton("同步",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							toWaitingStatus();
							new DetailLoader().execute(null, null, null);
						}
					}).setNeutralButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
							finish();
						}
					}).create().show();
		}else{
			toWaitingStatus();
			new DetailLoader().execute(null, null, null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void showProgress(float prescentage) {
		// The fraction is scaled and truncated: 0.456 gives 45, and 0.999 gives 99, so the text
		// disappears only at a fraction of 1.0.
		message = "当前进度为："+(int) (prescentage * 100) + "%";
		progressnm = (int)(prescentage * 100) ;
		// Each call starts a new thread whose run is replaced, so it does not loop; it sends one
		// Message carrying the message field as read at that moment, then ends.
		HandlerThread updateThread = new HandlerThread(""){
			@Override
			public void run() {
				Message msg = new Message();
				msg.obj = message;
				mHandler.sendMessage(msg);
			}
		};
		updateThread.start();
	}

	public boolean onUp(MotionEvent e) {
		// Only a gesture that scrolled has a direction; a tap leaves the value at -1 from onDown
		// and does nothing here.
		if (pageDirection != -1) {
			if (isSoundOn) {
				pool.play(sourceid, 1, 1, 0, 0, 1);
			}
			// Marks the drag over and then hands the release event to the widget.
			mPageWidget.setDragOver(true);
			mPageWidget.doTouchEvent(e);
		}
		// Always false, so the touch listener skips the gesture detector for up, cancel and
		// outside events and reports them as not consumed.
		return false;
	}

	// ========================================================
	// debug method
	// ========================================================

	public static String action2String(int action) {
		// An unlisted action code such as 5 comes back as its decimal text, "5".
		String s;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			s = "ACTION_DOWN";
			break;
		case MotionEvent.ACTION_UP:
			s = "ACTION_UP";
			break;
		case MotionEvent.ACTION_MOVE:
			s = "ACTION_MOVE";
			break;
		case MotionEvent.ACTION_CANCEL:
			s = "ACTION_CANCEL";
			break;
		case MotionEvent.ACTION_OUTSIDE:
			s = "ACTION_OUTSIDE";
			break;

		default:
			s = String.valueOf(action);
			break;
		}
		return s;
	}

	/**
	 * 加载完成后
	 */
	public void afterLoaded() {
		// Reached on the UI thread from DetailLoader only after a successful load; the page
		// manager is attached before touch handling is enabled.
		mPageWidget.setPageManager(pagefactory);
		mGestureDetector = new GestureDetector(this, new MipGestureDetector());
		mPageWidget.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean r = true;

				if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					r = onUp(event);
				}
				// 抬起时不再交给手势检测
				if (r && mGestureDetector.onTouchEvent(event)) {
					r = true;
				} else
					r = false;
				return r;
			}

		});
		toNormalStatus();
	}

	/**
	 * 将界面变为正常的加载完成后状态
	 */
	private void toNormalStatus() {
		// Hides the loading indicator and shows the page widget, the inverse of toWaitingStatus.
		findViewById(R.id.pgbLoading).setVisibility(View.GONE);
		findViewById(R.id.pageWidget).setVisibility(View.VISIBLE);
		setProgressBarIndeterminateVisibility(Boolean.FALSE);
	}

	/**
	 * 将界面变为等待加载状态
	 */
	private void toWaitingStatus() {
		// Called before every load attempt, including each retry.
		setProgressBarIndeterminateVisibility(Boolean.TRUE);
		findViewById(R.id.pgbLoading).setVisibility(View.VISIBLE);
		findViewById(R.id.pageWidget).setVisibility(View.GONE);
	}

	/**
	 * Runs pagefactory.load off the UI thread; an AsyncTask executes only once, so every retry
	 * creates a new instance.
	 */
	private class DetailLoader extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean bool = false;
			try {
				// An interrupted load is treated the same as a failed one.
				bool = pagefactory.load();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}
			return bool;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// True continues to afterLoaded; false shows a dialog whose retry starts a fresh
			// loader and whose cancel closes the activity.
			if (result) {
				afterLoaded();
			} else {
				HoloAlertDialogBuilder b = new HoloAlertDialogBuilder(CherryInfoActivity.this).
						setTitle("遇到错误").setMessage("H网络状况不稳定，请在网络状况良好时重新同步");
				b.setPositiveButton("重试",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,int whichButton) {
								toWaitingStatus();
								new DetailLoader().execute(null, null, null);
							}
						}).setNeutralButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
								CherryInfoActivity.this.finish();
							}
						}).create().show();
			}
			super.onPostExecute(result);
		}
	}

	// ========================================================
	// INNER CLASS
	// ========================================================
	class MipGestureDetector extends GestureDetector.SimpleOnGestureListener {

		public boolean onDown(MotionEvent e) {
			// Reset at each new touch so that the first onScroll of the gesture decides the turn
			// once.
			pageDirection = -1;
			return true;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {
			
			// Setup runs only on the first scroll of a gesture; later scroll events just feed the
			// widget below.
			if (pageDirection == -1) {
				mPageWidget.abortAnimation();
				// Positive distanceX means the finger moved toward smaller x since the last event
				// and gives 1; anything else, zero included, gives 2.
				pageDirection = getDirection(distanceX);
				mPageWidget.calcCornerXY(pageDirection, e2.getY());// 获得下一页每一帧的翻页的当前坐标
				// 向右滑动
				if (pageDirection == 2) {// 是否是上一页或者下一页
					// Draws the current page, then steps back one with wraparound: with 5 pages,
					// index 0 is set to 5 and decremented to 4.
					pagefactory.setIndex(pageIndex);
					pagefactory.onDraw(mPageWidget.getmCurPageCanvas());
					if (pageIndex == 0)
						pageIndex = pagefactory.size();
					pagefactory.setIndex(--pageIndex);
					pagefactory.onDraw(mPageWidget.getmNextPageCanvas());
				}
				// 向左滑动
				else {
					pagefactory.setIndex(pageIndex);
					pagefactory.onDraw(mPageWidget.getmCurPageCanvas());
					// Steps forward with wraparound: with 5 pages, index 4 is set to -1 and
					// incremented to 0.
					if (pageIndex == pagefactory.size() - 1)
						pageIndex = -1;
					pagefactory.setIndex(++pageIndex);
					pagefactory.onDraw(mPageWidget.getmNextPageCanvas());
				}
				// Records the index of the page being turned to, not the one being left.
				CherryBuyData.varietyid = pageIndex;
				Log.e("cherry", "CherryBuyData.varietyid=" + CherryBuyData.varietyid);
			}
			mPageWidget.doTouchEvent(e2);// 实现翻页友好的滚动
			return true;
		}

		private int getDirection(float distanceX) {
			return distanceX > 0 ? 1 : 2;
		}
	}
}
