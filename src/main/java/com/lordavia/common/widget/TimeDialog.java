/*
 * Shows a single line of text in a dialog styled with time_dialog; the layout is set in the
 * constructor, so setMessage works right away.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.lordavia.drum.R;

public class TimeDialog extends Dialog{
	private TextView messageText;
	
	public TimeDialog(Context context) {
		super(context, R.style.time_dialog);
		setContentView(R.layout.dialogtime);
		messageText = (TextView) findViewById(R.id.tv_dialog_message);
	}
	
	public void setMessage(String text){
		messageText.setText(text);
	}
}
