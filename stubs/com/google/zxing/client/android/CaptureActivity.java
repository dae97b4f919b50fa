/*
 * Stand-in for zxing's barcode scanner screen (outside code that can't be had). There is no camera
 * here, so it shows a text field for the code's text and an OK button, and answers its caller
 * with Const.INFOGRAPHIC_URL_RESULT and the text in the URL extra.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import dk.teltatix.kalklandet.Const;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText code = new EditText(this);
		code.setHint("Kodens tekst");
		Button ok = new Button(this);
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra(Const.URL, code.getText().toString());
				setResult(Const.INFOGRAPHIC_URL_RESULT, result);
				finish();
			}
		});
		layout.addView(code);
		layout.addView(ok);
		setContentView(layout);
	}
}
