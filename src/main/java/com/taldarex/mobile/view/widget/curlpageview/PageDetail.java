package com.taldarex.mobile.view.widget.curlpageview;

import java.util.ArrayList;
import java.util.List;

/**
 * The page-details file: one PageDetail with a page each in children, whose src is the image's
 * path on the server.
 */
public class PageDetail {
	public String id, title, src, position, desc, type;
	public List<PageDetail> children = new ArrayList<PageDetail>();
}
