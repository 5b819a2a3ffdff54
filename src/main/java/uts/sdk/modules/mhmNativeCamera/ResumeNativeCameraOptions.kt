package uts.sdk.modules.mhmNativeCamera

import io.dcloud.uts.UTSObject

/**
 * 恢复参数
 */
open class ResumeNativeCameraOptions (
  // 执行成功回调
  var success: (() -> Unit)? = null,
  // 执行失败回调
  var fail: ((err: NativeCameraError) -> Unit)? = null
) : UTSObject() {
}
