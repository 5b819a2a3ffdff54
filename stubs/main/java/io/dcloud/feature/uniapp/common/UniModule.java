/*
 * Stand-in for the uni-app host SDK's module base class (no registry serves it): the members that
 * TestModule uses. The host sets mUniSDKInstance when it creates the module.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
	public UniSDKInstance mUniSDKInstance;

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
