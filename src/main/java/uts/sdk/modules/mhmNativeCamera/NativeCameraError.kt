package uts.sdk.modules.mhmNativeCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 相机错误
 */
open class NativeCameraError (
  // 错误码
  @JsonNotNull var code: String,
  // 错误信息
  @JsonNotNull var message: String
) : UTSObject() {
}
