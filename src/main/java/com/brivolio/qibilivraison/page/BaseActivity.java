/*
 * Gives every screen that extends it the shared resource and event managers, fetched in onCreate,
 * so subclasses must call super.onCreate before using either field.
 */
package com.brivolio.qibilivraison.page;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brivolio.qibilivraison.ResourceMng;
import com.brivolio.qibilivraison.events.EventMng;

public class BaseActivity extends AppCompatActivity {

	protected ResourceMng mResMng;
	protected EventMng mEventMng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mResMng = ResourceMng.getInstance(this);
		mEventMng = EventMng.getInstance();
	}
}
