package uts.sdk.modules.mhmNativeCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 同步模式参数
 */
open class SetNativeCameraModeOptions (
  // 当前模式
  @JsonNotNull var mode: String,
  // scan-frame 在当前容器下的真实位置与尺寸
  @JsonNotNull var scanFrame: NativeCameraFrame
) : UTSObject() {
}
