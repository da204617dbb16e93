/*
 * Checks the update that the main menu offers in a dialog. Accepting it downloads the package into
 * the app's files and tracks it in notification 18; tapping that notification opens the installer.
 * It also checks that a version text that is no number offers nothing, and that a download cut off
 * by a stopped server turns the notification into its failure layout showing the reason.
 */
package com.taldarex.mobile.mip.cherry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.taldarex.mobile.mip.utils.Urls;

import czwj.CzwjServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app update offered by the server. */
public class UpdateTest extends AppTestBase {

	/**
	 * The update's notification is posted under id 18; this is null until it has been posted.
	 */
	static Notification notification(Activity activity) {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(18);
	}

	@Test
	public void anAcceptedUpdateIsDownloadedAndItsNotificationInstallsIt() throws Exception {
		Activity total = StartApp.launch();
		StartApp.until(() -> dialogTitle() != null);
		assertEquals(total.getString(R.string.dialog_title), dialogTitle());
		dialogButton(POSITIVE);
		// The download is complete once the notification's content intent carries the user-click
		// extra, so the test waits for that.
		StartApp.until(() -> notification(total) != null && shadowOf(notification(total).contentIntent)
				.getSavedIntent().hasExtra(TotalActivity.COM_HYCH_MOBILE_USER_CLICK));
		// Kept in the app's own files, where no other app can replace it before it is installed.
		File apk = new File(total.getFilesDir(), "czwj.apk");
		// The stored package must match the server's file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(CzwjServer.data, "czwj.apk").toPath()), Files.readAllBytes(apk.toPath()));
		// Applying the notification's RemoteViews against the activity inflates real views whose
		// text can be read.
		TextView progress = (TextView) notification(total).contentView.apply(total, null)
				.findViewById(R.id.notif_txtview_title);
		assertEquals("100%", progress.getText().toString());

		Intent userClick = shadowOf(notification(total).contentIntent).getSavedIntent();
		// Relaunching the menu with the notification's intent stands for the user tapping it; the
		// menu then starts the installer and finishes.
		Activity again = Robolectric.buildActivity(TotalActivity.class, userClick).setup().get();
		StartApp.until(again::isFinishing);
		Intent install = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The installer is pointed at the same file in the app's files directory.
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void aVersionThatIsNoNumberOffersNoUpdate() throws Exception {
		String versionUrl = Urls.urlApkRomoteVersion;
		// Pointing the version URL at the config file makes the version text something other than
		// a number; Urls is static, so finally restores it for other tests.
		Urls.urlApkRomoteVersion = Urls.urlConfigXml;
		try {
			StartApp.launch();
		} finally {
			Urls.urlApkRomoteVersion = versionUrl;
		}
		// The first start's download, then the version asked where the text is no number.
		assertEquals(2, requests("config/config.xml"));
		// No dialog was shown: an unparseable version offers no update.
		assertNull(dialogTitle());
	}

	@Test
	public void aFailedDownloadShowsItsReason() throws Exception {
		Activity total = StartApp.launch();
		StartApp.until(() -> dialogTitle() != null);
		// The server stops after the dialog appears but before it is accepted, so the download
		// itself fails.
		CzwjServer.stop();
		dialogButton(POSITIVE);
		// On failure the notification switches to the total_installation layout, which the test
		// detects by its layout id.
		StartApp.until(() -> notification(total) != null
				&& notification(total).contentView.getLayoutId() == R.layout.total_installation);
		// That layout's root is itself a TextView holding the failure reason.
		TextView reason = (TextView) notification(total).contentView.apply(total, null);
		assertEquals(total.getString(R.string.download_fail3), reason.getText().toString());
	}
}
