package uts.sdk.modules.mhmNativeCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 拍摄结果
 */
open class NativeCameraPhotoResult (
  // 照片临时文件路径
  @JsonNotNull var tempFilePath: String,
  // 图片宽度
  @JsonNotNull var width: Number,
  // 图片高度
  @JsonNotNull var height: Number
) : UTSObject() {
}
