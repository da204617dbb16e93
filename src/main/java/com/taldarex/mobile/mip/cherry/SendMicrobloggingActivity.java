/*
 * Opens an editor prefilled with the "type" extra wrapped in '#', and on the OK button sends its
 * text on a background task. The text goes URL-encoded at the end of Urls.urlWeibo in a
 * synchronous AQuery request carrying the app's User-Agent. The reply decides the outcome: "0"
 * shows a success toast and closes the screen, while any other reply or none shows a failure toast
 * and keeps it open.
 */
package com.taldarex.mobile.mip.cherry;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.taldarex.mobile.mip.utils.MipActivity;
import com.taldarex.mobile.mip.utils.Urls;

/**
 * Sends a post to the topic in the "type" extra. The text starts as "#topic#", which the server
 * reads to put the post in that topic's chapter.
 */
public class SendMicrobloggingActivity extends MipActivity {
	private EditText sendText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.send_microblogging);
		sendText = (EditText) findViewById(R.id.send_text);
		// The intent must carry extras holding "type". With type 背包客, the text starts as "#背包客#".
		sendText.setText("#" + getIntent().getExtras().getString("type") + "#");
		findViewById(R.id.send_ok).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String text = sendText.getText().toString();
				// Only a fully empty text is refused, so the prefilled topic alone passes and is
				// sent.
				if (text.length() == 0) {
					sendText.setError("请输入内容");
				} else {
					new SendTask().execute(text);
				}
			}
		});
	}

	class SendTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			AjaxCallback<String> callback = new AjaxCallback<String>();
			callback.header("User-Agent", Urls.getUserAgent(SendMicrobloggingActivity.this));
			callback.type(String.class).url(Urls.urlWeibo + Urls.urlEncode(params[0]));
			// sync blocks this background thread until the request ends. That is why it runs in
			// doInBackground and not on the main thread.
			new AQuery(SendMicrobloggingActivity.this).sync(callback);
			return callback.getResult();
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				Toast.makeText(SendMicrobloggingActivity.this, "网络故障,发送失败", Toast.LENGTH_LONG).show();
			} else if (result.equals("0")) {
				Toast.makeText(SendMicrobloggingActivity.this, "发送成功", Toast.LENGTH_LONG).show();
				// The screen finishes only on success, so a failed send keeps the typed text for
				// another try.
				finish();
			} else {
				Toast.makeText(SendMicrobloggingActivity.this, "发送失败", Toast.LENGTH_LONG).show();
			}
		}
	}
}
