package uts.sdk.modules.mhmNativeCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 图片扫码参数
 */
open class ScanNativeImageOptions (
  // 图片路径
  @JsonNotNull var filePath: String,
  // 执行成功回调
  var success: ((result: NativeCameraBarcodeResult) -> Unit)? = null,
  // 执行失败回调
  var fail: ((err: NativeCameraError) -> Unit)? = null
) : UTSObject() {
}
