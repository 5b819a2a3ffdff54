/*
 * Typed options for getRecentPhotos: success gets file URIs, fail gets a message, and complete
 * comes after either.
 */
package uts.sdk.modules.mhmRecentPhotos

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class RecentPhotosOptions(
	open var count: Number? = null,
	open var success: ((UTSArray<String>) -> Unit)? = null,
	open var fail: ((String) -> Unit)? = null,
	open var complete: (() -> Unit)? = null
) : UTSObject() {
}
