/*
 * Lets the user type a delivery address or pick one saved earlier, stores it in private
 * SharedPreferences, and returns it as the activity result. Saved addresses live under keys
 * address1 to addressN, with "counter" holding N. onCreate reads them newest first into the
 * spinner, and choosing one copies it into the text field. The OK button stores the field's text
 * under the next numbered key, hands it back through sendAddress and finishes.
 */
package com.taldarex.mobile.mip.cherry;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.view.MenuItem;
import com.taldarex.mobile.mip.utils.MipActivity;

import java.util.ArrayList;
import java.util.List;

public class OrderAddressActivity extends MipActivity{
	private EditText newAddress;
	private SharedPreferences sp;
	/**
	 * Highest address index written so far, loaded from "counter".
	 */
	private int count;
	private List<String> addresses = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	public static final String KEY_APPLICATION = "com.taldarex.mobile.chaozhouwanjia.orderData";
	private String newAdd=null;
	private String oldAdd=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.order_setaddress);
		sp = this.getSharedPreferences(KEY_APPLICATION, Context.MODE_PRIVATE);
		count = sp.getInt("counter", 0);     
		newAddress= (EditText)this.findViewById(R.id.order_setAddress);
		newAdd = newAddress.getText().toString();
        Spinner oldAddress = (Spinner)this.findViewById(R.id.order_spinner_address);
        Button btnAdd = (Button)this.findViewById(R.id.order_getAddress_ok);
        // Walking from the newest index down drops repeats; with address3 = A, address2 = B and
        // address1 = A, the spinner shows A then B.
        for (int i=count;i>0;i--){
        	String key = "address"+i;
        	String addre =sp.getString(key, null);
        	if (addre!=null){
        		if (!addresses.contains(addre))
        			addresses.add(addre);
           	}
        }
		adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,addresses);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        oldAddress.setAdapter(adapter);
        oldAddress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				oldAdd = addresses.get(position);
				newAddress.setText(oldAdd);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				oldAdd = null;
			}
        	
        });
        btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				newAdd = newAddress.getText().toString();
				// A chosen saved address only fills the field, so an emptied field is still no address.
				if (newAdd.length()==0){
					newAddress.setError("必须要填写一个地址");
				}else{
					// The counter is raised and committed before the address is written, so every
					// save takes a new key even for text already stored; repeats collapse only
					// when the list is loaded.
					sp.edit().putInt("counter",++count).commit();
					String orderAdd = "address" + count;
					sp.edit().putString(orderAdd, newAdd).commit();
					//send back new Address to OrderPrimaryActivity
					String address= newAddress.getText().toString(); 
					sendAddress(address);
					finish();
				}
			}
        });
        	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {    
		switch (item.getItemId()) {
		       // Respond to the action bar's Up/Home button
		case android.R.id.home:
		    this.finish();
		break;
		}
		return super.onOptionsItemSelected(item);
	}
	public void sendAddress(String address){
		// setResult hands this intent to the activity that started this one for a result, and the
		// finish() that follows delivers it.
		Intent i= new Intent(this, OrderPrimaryActivity.class);
		Bundle bd = new Bundle();
		bd.putString("address", address);
		i.putExtra("orderAdd", bd);
		// The address travels in a Bundle under "orderAdd".
		this.setResult(RESULT_OK, i);
	}
}
