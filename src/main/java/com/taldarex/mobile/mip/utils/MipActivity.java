/*
 * Base activity for screens using the Sherlock action bar. Below API level 14 it replaces the
 * action bar background with a tiled bitmap. It also closes the screen when the Up button is
 * pressed.
 */
package com.taldarex.mobile.mip.utils;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import eu.erikw.R;

public class MipActivity extends SherlockActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hack to change the action bar background correctly
		if (Build.VERSION.SDK_INT < 14){
			// The cast assumes this resource decodes to a bitmap. Repeating on X and clamping on Y
			// stretches the image across the width, while its edge rows fill any extra height.
			BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(R.drawable.action_bg_repeat);
			bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
			getSupportActionBar().setBackgroundDrawable(bg);
        }
	}

	// The action bar's Up button closes the screen.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Every item, including home after finish(), still goes to the superclass, so the return
		// value always comes from there.
		return super.onOptionsItemSelected(item);
	}
}
