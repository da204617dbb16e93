/*
 * Holds the server endpoint strings plus static helpers. The helpers build a device identification
 * string, URL-encode text, check Wi-Fi or mobile connectivity, and resolve a content Uri to a file
 * path. The fields are plain static strings joined with base when the class initializes. The
 * helpers share no state; each takes the Activity or Context it needs.
 */
package com.taldarex.mobile.mip.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Urls {

	/**
	 * Each URL below is concatenated from this value during class initialization, so reassigning
	 * base afterwards leaves them unchanged.
	 */
	public static String base = "https://app.example/czwj/";

	public static String urlConfigXmlRemoteVersion = base + "config/configHeader";
	
	public static String urlConfigXml = base + "config/config.xml";
	
	public static String urlApkRomoteVersion =base + "androidversion";
	public static String urlApk = base + "czwj.apk";
	
	/**
	 * Starts with a slash, so it can be appended straight after a directory path.
	 */
	public static String akpName = "/czwj.apk"; // 更新文件名
	
	public static String urlXmlRemoteVersionCherry = base + "xml/header";
	public static String urlpageDetailsXml = base + "xml";
	
	/**
	 * Ends with an open query parameter, so a value such as urlEncode output is appended directly.
	 */
	public static String urlMail = base+"mail/?title=";
	
	public static String weiboXml = base + "sina/data.zip";
	public static String weiboXmlRemoteVersion = base;
	public static String urlWeibo = base + "sina/send?text=";

	/**
	 * 获取手机信息
	 * @return
	 */
	public static String getUserAgent(Activity ac) {
		DisplayMetrics dm = new DisplayMetrics();
		ac.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// The result has the form "mip;phone;mac;width:height". For example, with no phone number
		// and a 1080 by 1920 display it becomes "mip;;<mac>;1080:1920". A null MAC is written as
		// the text null.
		String userAgentStr = "mip;"
				+ getLoaclTelephone(ac)
				+ ";"
				+ getLocalMacAddress(ac)
				+ ";" + width + ":" + height;

		Log.e("MipApplication", userAgentStr);
		return userAgentStr;
	}

	/**
	 * 获取手机mac地址
	 * @param ac
	 * @return
	 */
	public static String getLocalMacAddress(Activity ac) {
		WifiManager wifi = (WifiManager) ac.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// Passed through as reported, with no null replacement, unlike getLoaclTelephone.
		return info.getMacAddress();
	}

	/**
	 * 获取手机电话号码
	 * @param ac
	 * @return
	 */
	public static String getLoaclTelephone(Activity ac) {
		TelephonyManager tm = (TelephonyManager) ac
				.getSystemService(Context.TELEPHONY_SERVICE);
		String tel = tm.getLine1Number();
		// Keeps the phone slot of getUserAgent empty rather than showing the text null.
		if (tel == null) {
			tel = "";
		}
		return tel;
	}

	/**
	 * URL编码 (utf-8)
	 * @param value
	 * @return
	 */
	public static String urlEncode(String value) {
		// Null input returns null, and an encoding failure also returns null, so callers cannot
		// tell the two apart. For example, "a b&c" becomes "a+b%26c".
		if (value != null) {
			try {
				value = URLEncoder.encode(value, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				value = null;
			}
		}
		return value;
	}

	/**
	 * 检测wifi和gprs是否已经连接
	 * 
	 * @param context
	 * @return
	 */
	public static boolean checkNetworkConnection(Context context) {
		// Only the Wi-Fi and mobile network types are checked; a connection of any other type
		// yields false.
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// 没有移动网络的设备(如仅wifi的平板)取不到mobile
		if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Uri转换成绝对路径
	 * @param contentURI
	 * @param act
	 * @return
	 */

	public static String getRealPathFromURI(Uri contentURI,Activity act) {
	     String result = null;
	     Cursor cursor = act.getContentResolver().query(contentURI, null, null, null, null);
	     // 查询失败、查不到行或没有路径列时返回null
	     if (cursor != null) {
	          if (cursor.moveToFirst()) {
	               // getColumnIndex returns -1 when the provider has no DATA column, which the
	               // check below turns into a null result.
	               int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
	               if (idx >= 0)
	                    result = cursor.getString(idx);
	          }
	          // Closed whether or not a row was found.
	          cursor.close();
	     }
	     return result;
	}
}
