package com.taldarex.mobile.mip.utils;

import com.taldarex.mobile.view.widget.curlpageview.PageDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * The data that the screens share. Everything starts empty until SplashActivity parses the stored
 * files.
 */
public class CherryBuyData {
	public static PageDetail pageDetails = new PageDetail();
	public static List<Bus> buses = new ArrayList<Bus>();
	public static List<Station> stations = new ArrayList<Station>();
	public static List<Express> expresses = new ArrayList<Express>();
	public static List<Weibo> chapters = new ArrayList<Weibo>();
	/** The cherry page last shown, an index into pageDetails.children. */
	public static int varietyid = 0;
}
