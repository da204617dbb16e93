package com.taldarex.mobile.mip.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A chapter of the feed file: its title is the topic as "#name#".
 */
public class Weibo {
	public String title;
	public List<Item> items = new ArrayList<Item>();
}
