/*
 * General dialog with a title, text, an OK button and an optional Cancel button; callers set texts
 * and delegates after construction, then show it. Each button runs its delegate with no arguments.
 */
package com.brivolio.qibilivraison.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brivolio.qibilivraison.MyDelegate;
import com.brivolio.qibilivraison.R;

public class MyDialog extends Dialog {

	private TextView mTitle;
	private TextView mContent;
	private Button mButtonOk;
	private Button mButtonCancel;
	private MyDelegate mOkDelegate;
	private MyDelegate mCancelDelegate;

	public MyDialog(Context context, boolean hasCancelButton) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_my);
		// Back and outside touches do not close it, so the buttons are the only way out.
		setCancelable(false);
		mTitle = findViewById(R.id.text_view_dialog_title);
		mContent = findViewById(R.id.text_view_dialog_content);
		mButtonOk = findViewById(R.id.button_dialog_ok);
		mButtonCancel = findViewById(R.id.button_dialog_cancel);
		// GONE also frees the cancel button's space in the layout.
		mButtonCancel.setVisibility(hasCancelButton ? View.VISIBLE : View.GONE);

		// Each button closes the dialog before its delegate runs, so a delegate that finishes the
		// screen leaves no window behind.
		mButtonOk.setOnClickListener(v -> {
			dismiss();
			// SetOkDelegate must have run before OK is pressed.
			mOkDelegate.execute();
		});
		mButtonCancel.setOnClickListener(v -> {
			dismiss();
			// SetCancelDelegate must have run before Cancel is pressed.
			mCancelDelegate.execute();
		});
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

	public void SetButtonCancelText(String text) {
		mButtonCancel.setText(text);
	}

	public void SetOkDelegate(MyDelegate delegate) {
		mOkDelegate = delegate;
	}

	public void SetCancelDelegate(MyDelegate delegate) {
		mCancelDelegate = delegate;
	}
}
