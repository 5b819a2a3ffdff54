/*
 * Stand-in for the uni-app host SDK's module instance (no registry serves it): the one member
 * that TestModule calls. The host creates it around the Activity that shows the page.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
	private final Context context;

	public UniSDKInstance(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
