/*
 * JSON-object form of the recent photo options; getRecentPhotosByJs wraps its UTSCallback fields
 * into typed functions.
 */
package uts.sdk.modules.mhmRecentPhotos

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class RecentPhotosOptionsJSONObject : UTSJSONObject() {
	var count: Number? = null
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
	var complete: UTSCallback? = null
}
