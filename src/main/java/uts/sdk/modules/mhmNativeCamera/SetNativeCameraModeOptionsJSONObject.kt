/*
 * Carries the mode and scan frame for setNativeCameraModeByJs, and both must be set before they
 * are read.
 */
package uts.sdk.modules.mhmNativeCamera

import io.dcloud.uts.UTSJSONObject

open class SetNativeCameraModeOptionsJSONObject : UTSJSONObject() {
	lateinit var mode: String
	lateinit var scanFrame: NativeCameraFrame
}
