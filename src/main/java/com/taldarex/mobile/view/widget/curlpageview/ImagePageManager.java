package com.taldarex.mobile.view.widget.curlpageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.taldarex.mobile.mip.utils.Urls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a PageDetail, one image each. The images are downloaded once from the server
 * (src relative to Urls.base) into the app's own storage and drawn from there.
 */
public class ImagePageManager {
	public ImagePageDownLoadProgressor delegateProgress;
	private final Context context;
	private final List<PageDetail> pages;
	private int index;

	public ImagePageManager(PageWidget pageWidget, Context context, PageDetail pageDetail) {
		this.context = context;
		this.pages = pageDetail.children;
	}

	private File stored(PageDetail page) {
		return new File(context.getFilesDir(), page.src);
	}

	private List<PageDetail> missing() {
		List<PageDetail> missing = new ArrayList<PageDetail>();
		for (PageDetail page : pages) {
			if (!stored(page).exists()) {
				missing.add(page);
			}
		}
		return missing;
	}

	public boolean need2Download() {
		return !missing().isEmpty();
	}

	/**
	 * Downloads the images not stored yet, telling delegateProgress after each. Returns false when
	 * any of them could not be had.
	 */
	public boolean load() throws InterruptedException {
		boolean loaded = true;
		List<PageDetail> missing = missing();
		for (int i = 0; i < missing.size(); i++) {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			try {
				download(Urls.base + missing.get(i).src, stored(missing.get(i)));
			} catch (IOException e) {
				loaded = false;
			}
			delegateProgress.showProgress((i + 1f) / missing.size());
		}
		return loaded;
	}

	/** Writes to a part file first, so that a broken download leaves nothing that looks stored. */
	private static void download(String url, File file) throws IOException {
		file.getParentFile().mkdirs();
		File part = new File(file.getPath() + ".part");
		InputStream in = new URL(url).openStream();
		try {
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		if (!part.renameTo(file)) {
			throw new IOException("cannot store " + file);
		}
	}

	public int size() {
		return pages.size();
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/** Draws the page at the index to fill the canvas, its title and description on a band below. */
	public void onDraw(Canvas canvas) {
		PageDetail page = pages.get(index);
		int width = canvas.getWidth(), height = canvas.getHeight();
		canvas.drawColor(Color.WHITE);
		Bitmap image = BitmapFactory.decodeFile(stored(page).getPath());
		if (image != null) {
			canvas.drawBitmap(image, null, new Rect(0, 0, width, height), null);
		}
		float textSize = 18 * context.getResources().getDisplayMetrics().scaledDensity;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xCCFFFFFF);
		canvas.drawRect(0, height - 3 * textSize, width, height, paint);
		paint.setColor(Color.BLACK);
		paint.setTextSize(textSize);
		canvas.drawText(page.title, textSize, height - 1.8f * textSize, paint);
		canvas.drawText(page.desc, textSize, height - 0.6f * textSize, paint);
	}
}
