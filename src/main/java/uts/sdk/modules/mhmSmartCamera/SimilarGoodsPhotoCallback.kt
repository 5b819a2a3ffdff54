/*
 * Passes the result of a file capture back to the session. On success it hands over the target
 * file. On failure it deletes that file and reports the exception message, or a fallback text when
 * the message is null.
 */
package uts.sdk.modules.mhmSmartCamera

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException

import java.io.File

internal open class SimilarGoodsPhotoCallback : ImageCapture.OnImageSavedCallback {
	private var session: SimilarGoodsCameraSession;
	private var source: File;
	
	open override fun onImageSaved(output: ImageCapture.OutputFileResults): Unit {
		this.session.onPhotoSaved(this.source)
	}
	
	open override fun onError(exception: ImageCaptureException): Unit {
		this.source.delete()
		this.session.onPhotoError(exception.message ?: "拍照失败，请重试")
	}
	
	constructor(session: SimilarGoodsCameraSession, source: File) {
		this.session = session
		this.source = source
	}

}
