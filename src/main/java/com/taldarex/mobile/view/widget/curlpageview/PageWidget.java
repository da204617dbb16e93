package com.taldarex.mobile.view.widget.curlpageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * Shows the pages of an ImagePageManager and turns them with a curl. The current page folds along
 * the line halfway between the turned corner and the finger: past that line the next page shows,
 * and over it lies the flap, the folded part of the current page mirrored across the line.
 */
public class PageWidget extends View {
	private Bitmap mCurPageBitmap, mNextPageBitmap;
	private Canvas mCurPageCanvas, mNextPageCanvas;
	private ImagePageManager pageManager;
	private final Scroller mScroller;
	private final PointF mCorner = new PointF(), mTouch = new PointF();
	private boolean turning, finishing, dragOver;
	/** The back of the flap is drawn paler than the page. */
	private final Paint flapPaint = new Paint();

	public PageWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		flapPaint.setColorFilter(new LightingColorFilter(0x999999, 0x666666));
		// The view has no size before its first layout; the screen's size serves until then.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		createPages(dm.widthPixels, dm.heightPixels);
	}

	private void createPages(int width, int height) {
		mCurPageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mNextPageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mCurPageCanvas = new Canvas(mCurPageBitmap);
		mNextPageCanvas = new Canvas(mNextPageBitmap);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			createPages(w, h);
			if (pageManager != null) {
				pageManager.onDraw(mCurPageCanvas);
			}
		}
	}

	public Canvas getmCurPageCanvas() {
		return mCurPageCanvas;
	}

	public Canvas getmNextPageCanvas() {
		return mNextPageCanvas;
	}

	public void setPageManager(ImagePageManager pageManager) {
		this.pageManager = pageManager;
		pageManager.setIndex(0);
		pageManager.onDraw(mCurPageCanvas);
		invalidate();
	}

	/** A turn forward (1) starts from the right edge, back (2) from the left; the corner nearer y. */
	public void calcCornerXY(int direction, float y) {
		int height = mCurPageBitmap.getHeight();
		mCorner.set(direction == 1 ? mCurPageBitmap.getWidth() : 0, y < height / 2 ? 0 : height);
	}

	public void setDragOver(boolean dragOver) {
		this.dragOver = dragOver;
	}

	/**
	 * Moves the fold to the finger. An ACTION_UP after setDragOver(true) lets the turn finish by
	 * itself: the corner goes on past the far edge, where the next page shows whole.
	 */
	public boolean doTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && dragOver) {
			dragOver = false;
			finishing = true;
			int width = mCurPageBitmap.getWidth();
			float endX = mCorner.x > 0 ? -width : 2 * width;
			mScroller.startScroll((int) mTouch.x, (int) mTouch.y, (int) (endX - mTouch.x),
					(int) (mCorner.y - mTouch.y), 700);
		} else {
			turning = true;
			mTouch.set(event.getX(), event.getY());
		}
		invalidate();
		return true;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			mTouch.set(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (finishing) {
			endTurn();
		}
	}

	/** Ends a running turn at once. */
	public void abortAnimation() {
		if (finishing) {
			mScroller.abortAnimation();
			endTurn();
		}
	}

	/** The next page becomes the current one. */
	private void endTurn() {
		Bitmap bitmap = mCurPageBitmap;
		mCurPageBitmap = mNextPageBitmap;
		mNextPageBitmap = bitmap;
		Canvas canvas = mCurPageCanvas;
		mCurPageCanvas = mNextPageCanvas;
		mNextPageCanvas = canvas;
		turning = finishing = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
		float dx = mCorner.x - mTouch.x, dy = mCorner.y - mTouch.y;
		float length = (float) Math.hypot(dx, dy);
		if (!turning || length < 1) {
			return;
		}
		// n points from the fold line to the corner; the line runs through the midpoint along (-ny, nx).
		float nx = dx / length, ny = dy / length;
		float mx = (mCorner.x + mTouch.x) / 2, my = (mCorner.y + mTouch.y) / 2;
		float far = 2 * (mCurPageBitmap.getWidth() + mCurPageBitmap.getHeight());
		Path folded = new Path();
		folded.moveTo(mx - ny * far, my + nx * far);
		folded.lineTo(mx + ny * far, my - nx * far);
		folded.lineTo(mx + (ny + nx) * far, my + (ny - nx) * far);
		folded.lineTo(mx + (nx - ny) * far, my + (nx + ny) * far);
		folded.close();
		canvas.save();
		canvas.clipPath(folded);
		canvas.drawBitmap(mNextPageBitmap, 0, 0, null);
		canvas.restore();
		// Mirror across the fold line: p' = R (p - m) + m.
		float a = ny * ny - nx * nx, b = -2 * nx * ny;
		Matrix mirror = new Matrix();
		mirror.setValues(new float[] { a, b, mx - a * mx - b * my, b, -a, my - b * mx + a * my, 0, 0, 1 });
		canvas.save();
		canvas.concat(mirror);
		canvas.clipPath(folded);
		canvas.drawBitmap(mCurPageBitmap, 0, 0, flapPaint);
		canvas.restore();
	}
}
