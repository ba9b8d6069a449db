package com.brivolio.qibilivraison;

import android.app.Application;

import com.facebook.FacebookSdk;

import io.branch.referral.Branch;

/**
 * Runs before any activity, so the SDKs set up here are ready on every screen.
 */
public class QibiApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// ScanActivity.onStart reads Branch.getInstance(), which stays null until this has run.
		Branch.getAutoInstance(this);
		// Facebook's init provider does this where the host runs it; a second call does nothing.
		FacebookSdk.sdkInitialize(this);
	}
}
