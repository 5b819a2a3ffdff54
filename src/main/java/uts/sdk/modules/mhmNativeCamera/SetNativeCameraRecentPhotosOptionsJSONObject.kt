/*
 * Carries the recent photo string list for setNativeCameraRecentPhotosByJs, and it must be set
 * before it is read.
 */
package uts.sdk.modules.mhmNativeCamera

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class SetNativeCameraRecentPhotosOptionsJSONObject : UTSJSONObject() {
	lateinit var recentPhotos: UTSArray<String>
}
