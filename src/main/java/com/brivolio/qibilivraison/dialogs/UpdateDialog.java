package com.brivolio.qibilivraison.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brivolio.qibilivraison.MyDelegate;
import com.brivolio.qibilivraison.R;

public class UpdateDialog extends Dialog {

	private TextView mTitle;
	private TextView mContent;
	private Button mButtonOk;
	private MyDelegate mOkDelegate;

	public UpdateDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_update);
		// An outdated app can't go on, so the dialog stays until the store is opened.
		setCancelable(false);
		mTitle = findViewById(R.id.text_view_update_title);
		mContent = findViewById(R.id.text_view_update_content);
		mButtonOk = findViewById(R.id.button_update_ok);
		mButtonOk.setOnClickListener(v -> mOkDelegate.execute());
	}

	public void SetTitleText(String text) {
		mTitle.setText(text);
	}

	public void SetContentText(String text) {
		mContent.setText(text);
	}

	public void SetButtonOkText(String text) {
		mButtonOk.setText(text);
	}

	public void SetOkDelegate(MyDelegate delegate) {
		mOkDelegate = delegate;
	}
}
