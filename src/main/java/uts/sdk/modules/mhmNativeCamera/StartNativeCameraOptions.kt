/*
 * Carries the typed options for starting a native camera: mode and both frames are required
 * (marked @JsonNotNull), while the recent photo paths, the search flag and four result or error
 * callbacks may be null.
 */
package uts.sdk.modules.mhmNativeCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class StartNativeCameraOptions(
	@JsonNotNull
	open var mode: String,
	@JsonNotNull
	open var previewFrame: NativeCameraFrame,
	@JsonNotNull
	open var scanFrame: NativeCameraFrame,
	open var recentPhotos: UTSArray<String>? = null,
	open var canSearch: Boolean? = null,
	open var success: (() -> Unit)? = null,
	open var barcode: ((NativeCameraBarcodeResult) -> Unit)? = null,
	open var action: ((NativeCameraActionResult) -> Unit)? = null,
	open var fail: ((NativeCameraError) -> Unit)? = null
) : UTSObject() {
}
