/*
 * Collects an order (name, phone, variety, amount, unit and address) and sends it to a remote
 * address as one GET request. onCreate fills the spinners from CherryBuyData, restores the last
 * name and phone from shared preferences, and wires the buttons. The address button opens
 * OrderAddressActivity for a result, and onActivityResult writes the returned address back onto
 * that button. The OK button validates the fields and starts SendTask. SendTask reads the
 * activity's fields from a background thread, so they must be assigned before execute is called.
 */
package com.taldarex.mobile.mip.cherry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.taldarex.mobile.mip.utils.CherryBuyData;
import com.taldarex.mobile.mip.utils.MipActivity;
import com.taldarex.mobile.mip.utils.Urls;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class OrderPrimaryActivity extends MipActivity {
	/**
	 * Name of the private preferences file that keeps the last name and phone between launches.
	 */
	private String KEY_APPLICATION = "com.taldarex.mobile.chaozhouwanjia.orderDatas";
	private ArrayAdapter<String> varietysAdapter;
	
	private Button orderOk, orderAddress;
	
	/**
	 * The nothing field takes initial focus in onCreate, so no real input field grabs focus when
	 * the screen opens.
	 */
	private EditText orderName, orderPhone, orderNum, nothing;
	
	private SharedPreferences sp;
	private AQuery aq;
	
	private List<String> varietys = new ArrayList<String>();
	/**
	 * Unit choices shown by the quantity spinner; the chosen entry is appended straight after the
	 * number in the order text.
	 */
	private static final String[] quantitys = new String[] {"箱", "斤"};  
	private ArrayAdapter<String> quantitysAdapter;
	
	private String name, phone, number, variety, quantity, address;
	
	/**
	 * Request code used both when starting the address picker and when matching its result.
	 */
	public static final int STARTFLAG = 1;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == STARTFLAG) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// The picker returns its data inside a Bundle extra named orderAdd under the
					// key address; a missing bundle or cancelled result leaves the button text
					// unchanged.
					Bundle bd = data.getBundleExtra("orderAdd");
					if (bd != null) {
						if(orderAddress != null) orderAddress.setText(bd.getString("address"));
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().hide();
		
		setContentView(R.layout.order_total);
		
		sp = getSharedPreferences(KEY_APPLICATION, Context.MODE_PRIVATE);
        
		orderName = (EditText) findViewById(R.id.order_name);
		orderPhone = (EditText) findViewById(R.id.order_phone);
		
		// The null default means a name or phone never saved leaves the field as laid out, while a
		// saved empty string is restored as empty.
		String oldname = sp.getString("name", null);
		String oldphone = sp.getString("phone", null);
		
		if (oldname != null) orderName.setText(oldname);
		if (oldphone != null) orderPhone.setText(oldphone);
		orderNum = (EditText) findViewById(R.id.order_num);
		nothing = (EditText) findViewById(R.id.order_nothing);
		
		// Each variety title comes from CherryBuyData.pageDetails.children, so spinner position i
		// maps to child i.
		for (int i = 0; i < CherryBuyData.pageDetails.children.size(); i++) {
			String str = CherryBuyData.pageDetails.children.get(i).title;
			varietys.add(str);
		}
		
		Log.e("order", "CherryBuyData.varietyid=" + CherryBuyData.varietyid);
		
		Spinner orderVariety = (Spinner)findViewById(R.id.order_variety);
		Spinner orderQuantity = (Spinner)findViewById(R.id.order_quantity);
		
		orderAddress = (Button) findViewById(R.id.order_address);
		orderOk = (Button) findViewById(R.id.order_ok);
		
		orderNum.clearFocus();
		
		Boolean result = nothing.requestFocus();
		// With TYPE_NULL the focused placeholder field does not bring up the soft keyboard.
		nothing.setInputType(InputType.TYPE_NULL); // disable soft keyboard
	   
		Log.e("orderVariety.requestFocus()", "orderVariety.requestFocus() is" + result);
		
		varietysAdapter = new ArrayAdapter<String>(this, R.layout.mip_spinner, varietys);
		varietysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		orderVariety.setAdapter(varietysAdapter);
		
		quantitysAdapter = new ArrayAdapter<String>(this, R.layout.mip_spinner, quantitys);
		quantitysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		orderQuantity.setAdapter(quantitysAdapter);
		
		orderVariety.setSelection(CherryBuyData.varietyid, true);
		
		// variety is given a value here, before any selection callback fires, so a send without
		// touching the spinner still carries the preselected variety.
		variety = varietys.get(CherryBuyData.varietyid);
		orderVariety.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				variety = varietys.get(pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Falls back to the variety preselected from CherryBuyData.varietyid.
				variety = varietys.get(CherryBuyData.varietyid);
			}
		});
		
		orderQuantity.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				// quantity stays null until this callback first fires, so it is only set once the
				// spinner reports a selection.
				quantity = quantitys[pos];
				((TextView) view).setGravity(Gravity.CENTER_HORIZONTAL);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		orderAddress.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderPrimaryActivity.this, OrderAddressActivity.class);
				startActivityForResult(intent, STARTFLAG);
			}
			
		});
		
		orderOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				name = orderName.getText().toString();
				// Name and phone are saved before validation, so an empty entry is stored and
				// restored as empty next time.
				sp.edit().putString("name", name).commit();
				phone = orderPhone.getText().toString();
				sp.edit().putString("phone", phone).commit();
				address = orderAddress.getText().toString();
				number = orderNum.getText().toString();
				
				// Checks run in this order and stop at the first empty field, so only one error is
				// shown per tap; for example, empty number and name mark only the number field.
				if (number.length() == 0) {
					orderNum.setError("请输入数量");
				} else if (name.length() == 0) {
					orderName.setError("请输入姓名");
				} else if (phone.length() == 0) {
					orderPhone.setError("请输入电话号码或者手机号");
				} else if (address.length() == 0) {
					orderAddress.setError("请输入地址");
				} else {
					// The button stays disabled until onPostExecute, so one order is in flight at
					// a time.
					new SendTask().execute(null, null);
					orderOk.setEnabled(false);
				}
				
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
	        default:
	           break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	class SendTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			
			// Fields are joined after fixed labels with no separators; number and unit run
			// together, so number 3 with the first unit gives 3 followed directly by that unit.
			String info = "[订单]姓名" + name +
					"电话" + phone + 	
					"品种" + variety + 
					number + quantity;
			String content = info + "地址" + address;
									
			// Both strings are URL-encoded separately because info and content go into different
			// parts of the query.
			try {
				info = URLEncoder.encode(info,"utf-8");
				content = URLEncoder.encode(content,"utf-8");
		
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// 设置请求参数
			String url = Urls.urlMail + info + "&content=" + content;
			// info is appended directly to Urls.urlMail and content follows as its own query
			// parameter holding info plus the address.
			aq = new AQuery(OrderPrimaryActivity.this);
			
			 AjaxCallback<String> callback = new AjaxCallback<String>();
			 callback.header("User-Agent", Urls.getUserAgent(OrderPrimaryActivity.this));
			 callback.type(String.class).url(url);
			 // sync blocks this background thread until the response arrives, so getResult below
			 // holds the response body or null.
			 aq.sync(callback);

			return callback.getResult();
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Re-enabled on every outcome so the user can retry after a failure.
			orderOk.setEnabled(true);
			// A null result is shown as a network failure, the body 0 as success, and any other
			// body as a send failure.
			if (result == null) {
				Toast.makeText(OrderPrimaryActivity.this, "网络故障,发送失败", Toast.LENGTH_LONG).show();
			} else if (result.equals("0")) {
				Toast.makeText(OrderPrimaryActivity.this, "发送成功", Toast.LENGTH_LONG).show();
				// Only the text fields are cleared on success; the spinners and the saved
				// preferences keep their values.
				orderName.setText("");
				orderPhone.setText("");
				orderNum.setText("");
				orderAddress.setText("");
			} else {
				Toast.makeText(OrderPrimaryActivity.this, "发送失败", Toast.LENGTH_LONG).show();
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	* 获取手机Wifi Mac地址
	* 
	* @return
	*/
	public String getLocalMacAddress() {
		//获取wifi服务  
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifi.getConnectionInfo();
		
		// Returns the MAC reported by the current Wi-Fi connection info.
		return wifiInfo.getMacAddress();
	}
	
	/**
     * 获取手机Number
     * 
     * @return
     */ 
	public String getLoaclTelephone(){
		// 手机号	
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);  	
		// getLine1Number returns whatever number the SIM or carrier provides, which may be null or
		// empty.
		String tel = tm.getLine1Number();
		
		return tel;
	}
	 
    /**
     * 获取手机UA
     * 
     * @param activity
     * @return
     */ 
    public String getUserAgent(Activity activity){
    	DisplayMetrics displaymetrics = new DisplayMetrics(); 
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        
        // Fields are joined with semicolons and the screen size as width:height; a 1080 by 1920
        // display ends the string with 1080:1920.
        String userAgentStr = "mip" + ";" + getLoaclTelephone() + ";" + getLocalMacAddress() + ";" + width + ":" + height;
		
        return userAgentStr;
    }
}
