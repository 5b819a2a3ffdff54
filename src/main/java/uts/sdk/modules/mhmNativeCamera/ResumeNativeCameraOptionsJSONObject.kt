/*
 * Holds the JS success and fail callbacks that resumeNativeCameraByJs wraps, both defaulting to
 * null.
 */
package uts.sdk.modules.mhmNativeCamera

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ResumeNativeCameraOptionsJSONObject : UTSJSONObject() {
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
}
