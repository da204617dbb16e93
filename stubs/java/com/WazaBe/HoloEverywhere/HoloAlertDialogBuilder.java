/*
 * Stand-in for HoloEverywhere's HoloAlertDialogBuilder, which no registry here serves: a plain
 * AlertDialog.Builder whose setTitle and setMessage return this type, so that callers chain them.
 */
package com.WazaBe.HoloEverywhere;

import android.app.AlertDialog;
import android.content.Context;

public class HoloAlertDialogBuilder extends AlertDialog.Builder {

	public HoloAlertDialogBuilder(Context context) {
		super(context);
	}

	@Override
	public HoloAlertDialogBuilder setTitle(CharSequence title) {
		super.setTitle(title);
		return this;
	}

	@Override
	public HoloAlertDialogBuilder setMessage(CharSequence message) {
		super.setMessage(message);
		return this;
	}
}
