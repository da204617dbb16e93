package com.taldarex.mobile.mip.utils;

/**
 * A post of the feed file; url1 to url3 are its picture in small, middle and large.
 */
public class Item implements Comparable<Item> {
	public String text, ori_text, date, url1, url2, url3, top;

	/** A pinned post has top "1". */
	public boolean isTop() {
		return "1".equals(top);
	}

	/** Pinned posts first, then the newest first; dates are "yyyy-MM-dd HH:mm". */
	public int compareTo(Item another) {
		if (isTop() != another.isTop()) {
			return isTop() ? -1 : 1;
		}
		return another.date.compareTo(date);
	}
}
