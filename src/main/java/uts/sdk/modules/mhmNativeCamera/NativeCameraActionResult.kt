package uts.sdk.modules.mhmNativeCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 相机操作事件
 */
open class NativeCameraActionResult (
  @JsonNotNull var type: String,
  @JsonNotNull var index: Number
) : UTSObject() {
}
