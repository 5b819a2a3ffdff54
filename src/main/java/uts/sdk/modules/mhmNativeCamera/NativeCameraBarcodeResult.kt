package uts.sdk.modules.mhmNativeCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 扫码结果
 */
open class NativeCameraBarcodeResult (
  // 码类型
  @JsonNotNull var type: String,
  // 码内容
  @JsonNotNull var result: String
) : UTSObject() {
}
