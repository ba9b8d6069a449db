package com.brivolio.qibilivraison.dialogs;

import android.content.Context;

/**
 * MyDialog with its one OK button: the title, text and button of the update request.
 */
public class UpdateDialog extends MyDialog {

	public UpdateDialog(Context context) {
		// false hides the cancel button, so OK is the only way out.
		super(context, false);
	}
}
