/*
 * Holds the JS success and fail callbacks that captureNativePhotoByJs wraps, both defaulting to
 * null.
 */
package uts.sdk.modules.mhmNativeCamera

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CaptureNativePhotoOptionsJSONObject : UTSJSONObject() {
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
}
