/*
 * Holds the same camera start options in JSON-object form, with callbacks as UTSCallback; the
 * three lateinit fields throw if read before being assigned, and the rest default to null.
 */
package uts.sdk.modules.mhmNativeCamera

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class StartNativeCameraOptionsJSONObject : UTSJSONObject() {
	lateinit var mode: String
	lateinit var previewFrame: NativeCameraFrame
	lateinit var scanFrame: NativeCameraFrame
	var recentPhotos: UTSArray<String>? = null
	var canSearch: Boolean? = null
	var success: UTSCallback? = null
	var barcode: UTSCallback? = null
	var action: UTSCallback? = null
	var fail: UTSCallback? = null
}
