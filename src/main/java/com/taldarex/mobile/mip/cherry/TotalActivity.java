/*
 * Serves as the app's main menu and its self-update flow. onCreate starts ApkVersionCheckTask and
 * binds each tile to open a screen; most tiles reuse one shared screen and pass a type string.
 * Launched without extras, the check task reads the installed version name and starts
 * VersionDownloadTask, which fetches the remote version text, compares the two as floats and may
 * show the update dialog. Accepting builds a progress notification and starts DownloadFilesTask,
 * which saves the APK in the app's files directory and then points the notification at this
 * activity with the user-click extra. That relaunch makes the check task start the installer,
 * cancel the notification and finish. The tasks and dialog handlers share the fields notif,
 * manager, result and Client_version.
 */
package com.taldarex.mobile.mip.cherry;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.HoloAlertDialogBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.taldarex.mobile.mip.utils.MipActivity;
import com.taldarex.mobile.mip.utils.Urls;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Managed-dialog activity: dialogs are created through onCreateDialog by id and shown with
 * showDialog from the version task.
 */
public class TotalActivity extends MipActivity {

    /**
     * 版本检测/下载 判断是否下载点击按键
     */
    public static final String COM_HYCH_MOBILE_USER_CLICK = "com.taldarex.mobile.userClick";
    /**
     * 用户点击 判断是否下载点击按键
     */
    private final static int USER_CLICK = 1;
    /**
     * Notification ID
     */
    private final static int NOTIFICATION_ID = 18;

    /**
     * 下载结果信息
     */
    private String result = "ok";

    /**
     * 下载图标
     */
    private Notification notif;
    /**
     * 系统通知类实例对象
     */
    private NotificationManager manager = null;

    /**
     * 获取远程服务器版本信息
     */
    private AQuery aq;

    /**
     * 客户端程序版本信息
     */
    private String Client_version;

    /**
     * Menu tiles: the first five open their own screens, and the rest call jumpActivity with a
     * string resource as the type.
     */
    private TextView cherry, order, express, station, bus, backpackers,
            carfriendsclub, easte, friends, pastime, eat, zengnengliang, bagua,
            activity, photograph;

    /**
     * 两个Dialog 下载失败Dialog和版本更新Dialog
     */
    private static final int DIALOG_FAIL = 1, DIALOG_SIMPLE = 2;

    /**
     * Adds a single "about" action, shown in the action bar when there is room.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(getResources().getString(R.string.about))
                .setIcon(R.drawable.ic_action_about).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are matched by title text, not by id, so this title must come from the same string
        // resource used in onCreateOptionsMenu; any other item falls through to super unchanged.
        if (item.getTitle().equals(getResources().getString(R.string.about))) {

            Intent intent = new Intent(TotalActivity.this, QrcodeActivity.class);

            startActivity(intent);

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 程序入口
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Top-level screen, so no up arrow is shown.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // The layout must be set before the findViewById calls below, otherwise they return null
        // and setOnClickListener throws NullPointerException.
        setContentView(R.layout.total);

        // 默认开始就进行版本检测 ApkVersionCheckTask
        new ApkVersionCheckTask().execute(new Void[] { null, null });

        cherry = (TextView) findViewById(R.id.total_cherry);
        order = (TextView) findViewById(R.id.total_order);
        express = (TextView) findViewById(R.id.total_express);
        station = (TextView) findViewById(R.id.total_station);
        bus = (TextView) findViewById(R.id.total_busline);
        backpackers = (TextView) findViewById(R.id.total_backpackers);
        carfriendsclub = (TextView) findViewById(R.id.total_carfriendclub);
        easte = (TextView) findViewById(R.id.total_estate);
        friends = (TextView) findViewById(R.id.total_friends);
        pastime = (TextView) findViewById(R.id.total_pastime);
        eat = (TextView) findViewById(R.id.total_eat);
        photograph = (TextView) findViewById(R.id.total_photograph);
        zengnengliang = (TextView) findViewById(R.id.total_zengnengliang);
        bagua = (TextView) findViewById(R.id.total_bagua);
        activity = (TextView) findViewById(R.id.total_activity);

        cherry.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(TotalActivity.this,
                        CherryInfoActivity.class);

                startActivity(intent);
            }
        });

        order.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(TotalActivity.this,
                        OrderPrimaryActivity.class);

                startActivity(intent);
            }
        });

        express.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(TotalActivity.this,
                        ExpressActivity.class);

                startActivity(intent);
            }
        });

        station.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(TotalActivity.this,
                        StationActivity.class);

                startActivity(intent);
            }
        });

        bus.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(TotalActivity.this,
                        BusLineTotalActivity.class);

                startActivity(intent);
            }
        });

        // This tile and those after it all open MicrobloggingActivity through jumpActivity and
        // differ only in the string they pass.
        backpackers.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                jumpActivity(getResources().getString(
                        R.string.total_backpackers));

            }
        });

        carfriendsclub.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                jumpActivity(getResources().getString(
                        R.string.total_carfriendclub));

            }
        });

        easte.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                jumpActivity(getResources().getString(R.string.total_estate));

            }
        });

        friends.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                jumpActivity(getResources().getString(R.string.total_friends));

            }
        });

        photograph.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                jumpActivity(getResources()
                        .getString(R.string.total_photograph));

            }
        });

        pastime.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                jumpActivity(getResources().getString(R.string.total_pastime));

            }
        });

        eat.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                jumpActivity(getResources().getString(R.string.total_eat));

            }
        });

        zengnengliang.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                jumpActivity(getResources().getString(
                        R.string.total_zengnengliang));

            }
        });

        bagua.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                jumpActivity(getResources().getString(R.string.total_bagua));

            }
        });

        activity.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                jumpActivity(getResources().getString(R.string.total_activity));

            }
        });

    }

    /**
     * Puts str into a Bundle under the key "type" and starts MicrobloggingActivity. The value is a
     * localized string resource, so the same tile sends different text under different locales.
     */
    public void jumpActivity(String str) {
        Intent intent = new Intent(TotalActivity.this,
                MicrobloggingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("type", str);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 升级对话框
     */
    @Override
    public Dialog onCreateDialog(int id) {
        final AlertDialog dialog;
        // showDialog calls this the first time an id is used, and the activity reuses the returned
        // dialog afterwards; an unknown id yields null.
        switch (id) {
        case DIALOG_FAIL:
            // Failure dialog: retry starts a new DownloadFilesTask without checking the version
            // again. It relies on notif already having been built by the update dialog, because
            // the task's progress callbacks write into notif.contentView.
            dialog = new HoloAlertDialogBuilder(this)
                    .setTitle(
                            getResources()
                                    .getString(R.string.dialog_fail_title))
                    .setIcon(R.drawable.ic_sta_mip)
                    .setPositiveButton(
                            getResources().getString(
                                    R.string.dialog_fail_positiveButton),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // 点击重新下载 不用重新获取版本号啦！
                                    new DownloadFilesTask()
                                            .execute(new Void[] { null, null,
                                                    null });
                                }
                            })
                    .setNegativeButton(
                            getResources().getString(
                                    R.string.dialog_fail_negativeButton),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    // Giving up removes whatever notification is currently posted
                                    // under NOTIFICATION_ID.
                                    manager.cancel(NOTIFICATION_ID);
                                }
                            }).create();
            break;

        case DIALOG_SIMPLE:
            // Update prompt, shown only when VersionDownloadTask finds a newer remote version.
            dialog = new HoloAlertDialogBuilder(this)
                    // 设置标题
                    .setTitle(
                            getResources().getString(R.string.dialog_title))
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(
                            getResources().getString(
                                    R.string.dialog_positiveButton),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // 创建图标和设置通知提示消息
                                    notif = new Notification();
                                    // DownloadFilesTask updates this notification. Its contentView
                                    // must be total_custom_dialog, because onProgressUpdate writes
                                    // to notif_progressbar_load and notif_txtview_title inside it.
                                    notif.icon = R.drawable.ic_sta_mip;
                                    notif.tickerText = getResources()
                                            .getString(R.string.dialog_notif);
                                    notif.when = System.currentTimeMillis();

                                    // 如果此方法运行了,说明服务端版本库大于手机版本,到远程服务器下载apk
                                    // 设置Notification View
                                    notif.contentView = new RemoteViews(
                                            getApplication()
                                                    .getPackageName(),
                                            R.layout.total_custom_dialog);
                                    notif.contentIntent = PendingIntent
                                            .getActivity(
                                                    TotalActivity.this,
                                                    0,
                                                    new Intent(
                                                            TotalActivity.this,
                                                            DownloadFilesTask.class),
                                                    0);

                                    // 执行下载任务
                                    new DownloadFilesTask()
                                            .execute(new Void[] { null, null });
                                }
                            })
                    .setNegativeButton(
                            getResources().getString(
                                    R.string.dialog_negativeButton),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    // Declining downloads nothing; it only clears the notification
                                    // id.
                                    manager.cancel(NOTIFICATION_ID);
                                }
                            }).create();

            break;

        default:
            dialog = null;
        }
        return dialog;
    }

    /**
     * 获取客户端软件版本应用
     * 
     * @param context
     * @return
     */
    public static String getAppVersionName(Context context) {
        // Returns "" when reading the package info throws, and two spaces when versionName is null
        // or empty. Float.parseFloat rejects both, so VersionDownloadTask catches
        // NumberFormatException and does not prompt. A name like "2.1" parses to 2.1, while
        // "1.2.3" is rejected the same way.
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "  ";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 设置通知信息, 点击通知后安装APK文件
     */
    private void anZhuang() {
        // Relaunches this activity with COM_HYCH_MOBILE_USER_CLICK set to USER_CLICK;
        // ApkVersionCheckTask treats that extra as the order to install.
        Intent intent = new Intent(getApplicationContext(), TotalActivity.class);
        intent.putExtra(COM_HYCH_MOBILE_USER_CLICK, USER_CLICK);
        // setLatestEventInfo replaces the custom progress view with the platform's standard
        // title/text layout and sets the tap action to the intent above.
        notif.setLatestEventInfo(TotalActivity.this,
                getResources().getString(R.string.app_name), getResources()
                        .getString(R.string.dialog_notif_install),
                PendingIntent.getActivity(TotalActivity.this, 0, intent, 0));
    }

    /**
     * 安装应用程序
     */
    private void install() {
        // Must name the file DownloadFilesTask wrote, which is getFilesDir() + "/" + the last
        // segment of Urls.urlApk. For example, a URL ending in "/mip.apk" is saved as
        // files/mip.apk, so akpName would have to be "/mip.apk".
        String fileName = getFilesDir() + Urls.akpName;

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // ACTION_VIEW with the package-archive MIME type hands the file to the system installer.
        // The download step made the file world-readable so the installer can open it.
        intent.setDataAndType(Uri.fromFile(new File(fileName)),
                "application/vnd.android.package-archive");

        startActivity(intent);
    }

    /**
     * 版本检测 Task
     */
    class ApkVersionCheckTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs first on every launch. The manager it fetches is used later by the dialogs and by
         * DownloadFilesTask.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // 获取系统服务(NOTIFICATION_SERVICE)意味着要获得通知管理器
            manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent i = getIntent();
            // A launch from the install notification carries USER_CLICK. If extras exist but lack
            // that key, getInt returns 0, and neither the install nor the version check runs.
            Bundle bundle = i.getExtras();
            if (bundle != null) {
                int user_click = bundle.getInt(COM_HYCH_MOBILE_USER_CLICK);
                if (user_click == USER_CLICK) {
                    install();

                    manager.cancel(NOTIFICATION_ID);

                    // Closes this instance once the installer has been started.
                    finish();
                }

            } else {
                // Stored before VersionDownloadTask starts, because that task reads Client_version
                // on its own thread.
                Client_version = getAppVersionName(getApplication());

                // 版本检测 进行更新
                new VersionDownloadTask()
                        .execute(new Void[] { null, null, null });

            }
            return null;
        }
    }

    /**
     * 
     * <p>
     * AsyncTask 比较版本 从服务器读取配置文件
     */
    class VersionDownloadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order,
         * with the second on the UI thread.
         */
        Boolean version_Judgment = false;

        @Override
        protected Void doInBackground(Void... params) {
            // aq.sync blocks until the request completes, which is allowed here because
            // doInBackground runs off the UI thread. A null result leaves the flag false, so no
            // prompt appears.
            aq = new AQuery(getApplicationContext());
            AjaxCallback<String> cb = new AjaxCallback<String>();
            cb.type(String.class).url(Urls.urlApkRomoteVersion);

            // 同步获取APK version
            aq.sync(cb);

            String str = cb.getResult();
            if (str != null) {
                try {
                    // 远程服务器版本大于客户端版本
                    float remoteVersion = Float.parseFloat(str);
                    float clientVersion = Float.parseFloat(Client_version);

                    // 0.001 que bao， 防止出现5.0 > 5.0 的bug
                    float version_diff = remoteVersion - clientVersion;

                    // Only a difference above 0.001 counts as newer. Remote 5.0 against client 5.0
                    // gives 0 and no prompt; 5.1 against 5.0 gives about 0.1 and a prompt; an
                    // older remote gives a negative difference.
                    if ((version_diff) > 0.001)
                        version_Judgment = true;
                } catch (NumberFormatException e) {
                    // 版本号不是数字时无法比较, 不提示更新
                    e.printStackTrace();
                }
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, so showing the dialog from here is allowed.
            if (version_Judgment) {
                showDialog(DIALOG_SIMPLE);
            }

            super.onPostExecute(result);
        }

    }

    /**
     * 下载远程应用
     */
    private class DownloadFilesTask extends AsyncTask<Void, Integer, String> {
        /**
         * The download source; the saved file name is the part after its last "/".
         */
        String url = Urls.urlApk;
        // 下载到应用私有目录, 其他应用无法替换安装包
        String path = getFilesDir() + "/";
        String filename;
        /**
         * Content length reported by the server; it is the divisor for the progress percentage.
         */
        int fileSize;
        long downLoadFileSize = 0;

        @Override
        protected String doInBackground(Void... params) {
            try {
                // A URL ending in "/x.apk" yields "x.apk", which is joined with path to give the
                // target file.
                filename = url.substring(url.lastIndexOf("/") + 1);
                InputStream is = null;
                FileOutputStream fos = null;

                try {
                    // Url string convert to URL bject
                    java.net.URL myURL = new java.net.URL(url);
                    // Open a Connection conn
                    URLConnection conn = myURL.openConnection();
                    // Connnection to Open
                    conn.connect();

                    is = conn.getInputStream();
                    // file total size
                    fileSize = conn.getContentLength();

                    // files point path + file name
                    fos = new FileOutputStream(path + filename);
                    // set up file Buffer size
                    byte[] buf = new byte[1024 * 1024];

                    // Reads up to 1 MB per call until read returns -1 at end of stream.
                    while (true) {
                        int numread = is.read(buf);
                        if (numread == -1) {
                            // when read is completed, the while loop is
                            // disconnected
                            break;
                        }
                        // Only numread bytes are written, because the last chunk usually fills
                        // just part of the buffer.
                        fos.write(buf, 0, numread);

                        // File size of download
                        downLoadFileSize += numread;

                        // Download the file size
                        int iDownLoadFileSize = (int) (downLoadFileSize * 100 / fileSize);
                        // Percent is computed in long before the int cast. For example, 524288 of
                        // 2097152 bytes gives 25. After each chunk the thread sleeps 150 ms, which
                        // spaces out the notification refreshes.
                        publishProgress(iDownLoadFileSize);

                        // Percentage of refresh speed
                        Thread.sleep(150);
                    }
                    // 安装程序需读取安装包
                    new File(path + filename).setReadable(true, false);
                } catch (FileNotFoundException e) {

                    // Each failure is rethrown as an IOException carrying a localized reason. The
                    // outer catch stores that message in result, and result becomes the task's
                    // return value.
                    throw new IOException(getResources().getString(
                            R.string.download_fail1));
                } catch (MalformedURLException e) {

                    throw new IOException(getResources().getString(
                            R.string.download_fail2));

                } catch (IOException e) {
                    throw new IOException(getResources().getString(
                            R.string.download_fail3));
                } finally {
                    // The streams are closed here before any exception leaves the block, so a
                    // failed download does not hold the file open.
                    if (is != null) {
                        is.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (java.io.IOException e) {
                // The message replaces "ok", so onPostExecute takes the failure branch and shows
                // this text.
                result = e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Runs on the UI thread with values from publishProgress. Changes to RemoteViews appear
         * only after manager.notify reposts the notification.
         */
        protected void onProgressUpdate(Integer... value) {
            int progress = value[0];

            // 重新设置状态栏通知图标
            notif.contentView.setProgressBar(R.id.notif_progressbar_load, 100,
                    progress, false);
            notif.contentView.setTextViewText(R.id.notif_txtview_title,
                    progress + "%");
            // 刷新状态栏通知图标
            manager.notify(NOTIFICATION_ID, notif);
        }

        @Override
        protected void onPostExecute(String result) {
            // 重新设置状态栏通知图标
            if (result.equals("ok")) {
                // Success: the notification tap now relaunches this activity to install, and
                // notify makes the change visible.
                anZhuang();
                // 刷新状态栏通知图标
                manager.notify(NOTIFICATION_ID, notif);
            } else {
                // 重新设置状态栏通知图标
                notif.contentView = new RemoteViews(getApplication()
                        .getPackageName(), R.layout.total_installation);
                // Failure: swaps in the total_installation layout and shows the reason returned
                // from doInBackground.
                notif.contentView.setTextViewText(
                        R.id.notif_show_failedReason, result);

                // 刷新状态栏通知图标
                manager.notify(NOTIFICATION_ID, notif);
            }
        }
    }
}
