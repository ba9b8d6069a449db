package com.brivolio.qibilivraison.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.brivolio.qibilivraison.MyDelegate;
import com.brivolio.qibilivraison.R;

public class AddressDialog extends Dialog {

	private MyDelegate mOkDelegate;

	public AddressDialog(Activity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_address);
		// The scan screen has nothing else to offer without a location, so the dialog stays open
		// until an address leads on; after a failed lookup it can be used again.
		setCancelable(false);
		EditText editText = findViewById(R.id.edit_text_address);
		Button buttonOk = findViewById(R.id.button_address_ok);
		// The typed text is passed as is, even when empty. setOkClickListener must be called
		// before the button is pressed.
		buttonOk.setOnClickListener(v -> mOkDelegate.execute(editText.getText().toString()));
	}

	public void setOkClickListener(MyDelegate delegate) {
		mOkDelegate = delegate;
	}
}
