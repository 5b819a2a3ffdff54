package uts.sdk.modules.mhmNativeCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 原生相机区域
 */
open class NativeCameraFrame (
  // 左边距
  @JsonNotNull var x: Number,
  // 上边距
  @JsonNotNull var y: Number,
  // 容器宽度
  @JsonNotNull var width: Number,
  // 容器高度
  @JsonNotNull var height: Number
) : UTSObject() {
}
