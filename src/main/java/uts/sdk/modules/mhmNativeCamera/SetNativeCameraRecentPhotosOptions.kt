package uts.sdk.modules.mhmNativeCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 最近照片同步参数
 */
open class SetNativeCameraRecentPhotosOptions (
  // 最近照片列表
  @JsonNotNull var recentPhotos: UTSArray<String>
) : UTSObject() {
}
