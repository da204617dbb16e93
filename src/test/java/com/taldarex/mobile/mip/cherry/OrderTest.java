/*
 * Exercises the order form opened from the main menu and the address picker it starts, with pick
 * driving the picker and feeding its result back to the form. The first test submits the form
 * field by field, expecting each missing field to be flagged in a fixed order and nothing sent
 * until all are filled. It then checks the order the server records, the cleared form, the next
 * form's prefilled name and phone, and the failure toast once the server is stopped. The second
 * test checks the picker's saved list: an empty entry is refused, and saved addresses appear
 * newest first with repeats merged.
 */
package com.taldarex.mobile.mip.cherry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldarex.mobile.mip.utils.CherryBuyData;

import czwj.CzwjServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The order form and its address picker. */
public class OrderTest extends AppTestBase {

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the message set on the field by setError, or null when the field shows none.
	 */
	static CharSequence error(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getError();
	}

	/** Picks the address in the order form's picker and hands the picker's result back. */
	static Activity pick(Activity order, String address) throws Exception {
		// The picker is reached only through the form's address field.
		Activity picker = click(order, R.id.order_address);
		((EditText) picker.findViewById(R.id.order_setAddress)).setText(address);
		picker.findViewById(R.id.order_getAddress_ok).performClick();
		// The picker finishes only when it accepts the address; an empty one leaves it open with
		// an error, and then no result is handed back.
		if (picker.isFinishing()) {
			// Hands the picker's result code and intent to the form's onActivityResult, as
			// returning to it would, so the form can fill in the address.
			shadowOf(order).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
					shadowOf(picker).getResultIntent());
		}
		// The picker is returned so that callers can read its error when it stayed open.
		return picker;
	}

	@Test
	public void anOrderIsCheckedSentAndRemembered() throws Exception {
		Activity total = StartApp.launch();
		// Set before the form opens, so the variety spinner starts on the variety this id names;
		// the assertion below expects that one selected.
		CherryBuyData.varietyid = 2;
		Activity order = click(total, R.id.total_order);
		Spinner variety = (Spinner) order.findViewById(R.id.order_variety);
		assertEquals(4, variety.getCount());
		assertEquals("黑珍珠", variety.getSelectedItem());
		Button ok = (Button) order.findViewById(R.id.order_ok);

		// Number, name, phone and address are checked in that order.
		ok.performClick();
		assertEquals("请输入数量", error(order, R.id.order_num));
		((EditText) order.findViewById(R.id.order_num)).setText("5");
		ok.performClick();
		assertEquals("请输入姓名", error(order, R.id.order_name));
		((EditText) order.findViewById(R.id.order_name)).setText("张三");
		ok.performClick();
		assertEquals("请输入电话号码或者手机号", error(order, R.id.order_phone));
		((EditText) order.findViewById(R.id.order_phone)).setText("13800000000");
		ok.performClick();
		assertEquals("请输入地址", error(order, R.id.order_address));
		// No request path starts with mail/, so the incomplete form sent no order to the server.
		assertTrue(CzwjServer.requests.stream().noneMatch(request -> request.startsWith("mail/")));

		pick(order, "古城东门1号");
		assertEquals("古城东门1号", text(order, R.id.order_address));
		ok.performClick();
		// The send finishes outside the test's own steps, so the test waits for the success toast
		// before looking at what the server recorded.
		StartApp.until(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		String info = "[订单]姓名张三电话13800000000品种黑珍珠5箱";
		// The server stores title, line break, content: here the title is the order summary and
		// the content is that summary again with the address appended.
		assertEquals(Arrays.asList(info + "\n" + info + "地址古城东门1号"), CzwjServer.orders);
		// A successful send empties all four inputs.
		for (int id : new int[] { R.id.order_name, R.id.order_phone, R.id.order_num, R.id.order_address }) {
			assertEquals("", text(order, id));
		}

		// The next form is prefilled with the last name and phone; without a server it fails.
		Activity next = click(total, R.id.total_order);
		assertEquals("张三", text(next, R.id.order_name));
		assertEquals("13800000000", text(next, R.id.order_phone));
		((EditText) next.findViewById(R.id.order_num)).setText("1");
		pick(next, "古城东门1号");
		// Stopping the server before the click makes the request fail, which must end in the
		// network-failure toast.
		CzwjServer.stop();
		next.findViewById(R.id.order_ok).performClick();
		StartApp.until(() -> "网络故障,发送失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theAddressPickerListsSavedAddressesNewestFirstWithoutRepeats() throws Exception {
		Activity total = StartApp.launch();
		Activity order = click(total, R.id.total_order);
		// An empty address is refused: the picker stays open and flags its input, so pick hands
		// nothing back.
		Activity empty = pick(order, "");
		assertEquals("必须要填写一个地址", error(empty, R.id.order_setAddress));
		// The third pick repeats the first address, so that address must move to the top rather
		// than appear twice.
		for (String address : new String[] { "牌坊街2号", "火车站3号", "牌坊街2号" }) {
			pick(order, address);
		}
		Activity picker = click(order, R.id.order_address);
		Spinner saved = (Spinner) picker.findViewById(R.id.order_spinner_address);
		List<Object> listed = Arrays.asList(saved.getItemAtPosition(0), saved.getItemAtPosition(1));
		assertEquals(Arrays.asList("牌坊街2号", "火车站3号"), listed);
		// Two entries for three picks: the repeat was merged.
		assertEquals(2, saved.getCount());
		// The newest saved address stands chosen; confirming it hands it back.
		picker.findViewById(R.id.order_getAddress_ok).performClick();
		// The picker's input was left untouched, yet the chosen saved address is what comes back.
		shadowOf(order).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("牌坊街2号", text(order, R.id.order_address));
		// With a saved address chosen, an emptied field is still no address.
		assertEquals("必须要填写一个地址", error(pick(order, ""), R.id.order_setAddress));
	}
}
