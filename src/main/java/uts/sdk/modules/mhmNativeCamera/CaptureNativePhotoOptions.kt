package uts.sdk.modules.mhmNativeCamera

import io.dcloud.uts.UTSObject

/**
 * 拍摄参数
 */
open class CaptureNativePhotoOptions (
  // 拍摄成功回调
  var success: ((result: NativeCameraPhotoResult) -> Unit)? = null,
  // 拍摄失败回调
  var fail: ((err: NativeCameraError) -> Unit)? = null
) : UTSObject() {
}
