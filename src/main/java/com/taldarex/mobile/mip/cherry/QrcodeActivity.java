/*
 * Shows a fixed layout with an up button in the action bar and does nothing else.
 */
package com.taldarex.mobile.mip.cherry;

import android.os.Bundle;

import com.taldarex.mobile.mip.utils.MipActivity;

/**
 * Shows the app's QR code.
 */
public class QrcodeActivity extends MipActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.qrcode);
	}
}
