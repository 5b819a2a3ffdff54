/*
 * Stand-in for CameraX's core classes (androidx.camera.core), which drive a camera device that
 * cannot be had here: only the members the camera plug-in calls. The pictures come from the plain
 * camera of androidx.camera.view.LifecycleCameraController.
 */
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import java.io.File
import java.nio.ByteBuffer

class ImageCaptureException(message: String) : Exception(message)

object ImageCapture {
	const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0

	class OutputFileOptions(val file: File) {
		class Builder(private val file: File) {
			fun build(): OutputFileOptions = OutputFileOptions(file)
		}
	}

	class OutputFileResults(val savedUri: android.net.Uri?)

	interface OnImageSavedCallback {
		fun onImageSaved(output: OutputFileResults)

		fun onError(exception: ImageCaptureException)
	}
}

object ImageAnalysis {
	const val STRATEGY_KEEP_ONLY_LATEST = 0

	interface Analyzer {
		fun analyze(image: ImageProxy)
	}
}

interface ImageInfo {
	val rotationDegrees: Int
}

/** One analysis frame; the analyzer closes it, and no next frame comes before that. */
interface ImageProxy : AutoCloseable {
	val image: Image?
	val imageInfo: ImageInfo

	override fun close()
}

/** A YUV_420_888 frame: the luminance of each pixel, and neutral chroma at half resolution. */
class LuminanceImage(private val width: Int, private val height: Int, luminance: ByteArray) : Image() {
	private val planes: Array<Plane> = arrayOf(
		plane(ByteBuffer.wrap(luminance), width),
		plane(ByteBuffer.wrap(ByteArray(((width + 1) / 2) * ((height + 1) / 2)) { 128.toByte() }), (width + 1) / 2),
		plane(ByteBuffer.wrap(ByteArray(((width + 1) / 2) * ((height + 1) / 2)) { 128.toByte() }), (width + 1) / 2)
	)

	private fun plane(buffer: ByteBuffer, rowStride: Int): Plane = object : Plane() {
		override fun getRowStride(): Int = rowStride

		override fun getPixelStride(): Int = 1

		override fun getBuffer(): ByteBuffer = buffer
	}

	override fun getFormat(): Int = ImageFormat.YUV_420_888

	override fun getWidth(): Int = width

	override fun getHeight(): Int = height

	override fun getTimestamp(): Long = System.nanoTime()

	override fun getTransform(): Int = 0

	override fun getScalingMode(): Int = 0

	override fun getPlanes(): Array<Plane> = planes

	override fun close() {}
}
