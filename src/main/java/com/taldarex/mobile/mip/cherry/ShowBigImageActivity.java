/*
 * Shows the image at the "url" extra in one image view. AQuery loads it with both its memory cache
 * and its file cache on.
 */
package com.taldarex.mobile.mip.cherry;

import android.os.Bundle;

import com.androidquery.AQuery;
import com.taldarex.mobile.mip.utils.MipActivity;

/**
 * Shows the feed image at the "url" extra in large.
 */
public class ShowBigImageActivity extends MipActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.showbigimage);
		new AQuery(this).id(R.id.big_image).image(getIntent().getExtras().getString("url"), true, true);
	}
}
