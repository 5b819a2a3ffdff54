/*
 * Carries the image path and callbacks for scanNativeImageByJs, and filePath must be set before it
 * is read.
 */
package uts.sdk.modules.mhmNativeCamera

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ScanNativeImageOptionsJSONObject : UTSJSONObject() {
	lateinit var filePath: String
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
}
