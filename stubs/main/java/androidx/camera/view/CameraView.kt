/*
 * Stand-in for CameraX's view classes (androidx.camera.view), which drive a camera device that
 * cannot be had here: a plain camera that sees one picture, the one the host puts in front of it
 * (LifecycleCameraController.scene). takePicture writes that picture as a JPEG, with the EXIF
 * orientation the device would record; while bound with an analyzer set, it hands the picture to
 * the analyzer as frames, one at a time, each after the previous one is closed.
 */
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.ExifInterface
import android.widget.FrameLayout
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.LuminanceImage
import androidx.lifecycle.LifecycleOwner
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class PreviewView(context: Context) : FrameLayout(context) {
	enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

	// The plain camera draws no preview, so neither setting changes what this view shows.
	fun setImplementationMode(mode: ImplementationMode) {}

	fun setController(controller: LifecycleCameraController?) {}
}

class LifecycleCameraController(context: Context) {
	companion object {
		/** What the camera sees, and the rotation (0, 90, 180, 270) its photos are recorded with. */
		@JvmStatic
		@Volatile
		var scene: Bitmap? = null

		@JvmStatic
		@Volatile
		var sceneRotation: Int = 0
	}

	@Volatile
	private var owner: LifecycleOwner? = null
	@Volatile
	private var analyzer: ImageAnalysis.Analyzer? = null
	private var analysisExecutor: Executor? = null
	private var frames: Thread? = null

	fun setImageCaptureMode(mode: Int) {}

	fun setImageAnalysisBackpressureStrategy(strategy: Int) {}

	fun setImageAnalysisAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
		this.analysisExecutor = executor
		this.analyzer = analyzer
		startFrames()
	}

	fun clearImageAnalysisAnalyzer() {
		analyzer = null
	}

	fun bindToLifecycle(owner: LifecycleOwner) {
		this.owner = owner
		startFrames()
	}

	fun unbind() {
		owner = null
		frames?.interrupt()
		frames = null
	}

	fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
		val picture = scene
		if (owner == null || picture == null) {
			executor.execute { callback.onError(ImageCaptureException("camera is not ready")) }
			return
		}
		Thread {
			try {
				FileOutputStream(options.file).use { picture.compress(Bitmap.CompressFormat.JPEG, 95, it) }
				val exif = ExifInterface(options.file.absolutePath)
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, when (sceneRotation) {
					90 -> ExifInterface.ORIENTATION_ROTATE_90
					180 -> ExifInterface.ORIENTATION_ROTATE_180
					270 -> ExifInterface.ORIENTATION_ROTATE_270
					else -> ExifInterface.ORIENTATION_NORMAL
				}.toString())
				exif.saveAttributes()
				executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(null)) }
			} catch (e: Exception) {
				executor.execute { callback.onError(ImageCaptureException(e.message ?: "capture failed")) }
			}
		}.start()
	}

	private fun startFrames() {
		if (owner == null || analyzer == null || frames != null) {
			return
		}
		frames = Thread {
			try {
				while (owner != null) {
					val current = analyzer
					val picture = scene
					val executor = analysisExecutor
					if (current == null || picture == null || executor == null) {
						Thread.sleep(30)
						continue
					}
					val closed = CountDownLatch(1)
					val frame = frame(picture, closed)
					executor.execute { current.analyze(frame) }
					while (!closed.await(30, TimeUnit.MILLISECONDS) && owner != null) {
						// KEEP_ONLY_LATEST: the next frame waits until this one is closed.
					}
					Thread.sleep(30)
				}
			} catch (e: InterruptedException) {
				// unbound
			} catch (e: java.util.concurrent.RejectedExecutionException) {
				// the analysis executor was shut down
			}
		}.apply { isDaemon = true; start() }
	}

	private fun frame(picture: Bitmap, closed: CountDownLatch): ImageProxy {
		val width = picture.width
		val height = picture.height
		val pixels = IntArray(width * height)
		picture.getPixels(pixels, 0, width, 0, 0, width, height)
		val luminance = ByteArray(width * height) {
			val p = pixels[it]
			((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000).toByte()
		}
		val media = LuminanceImage(width, height, luminance)
		return object : ImageProxy {
			override val image = media
			override val imageInfo = object : ImageInfo {
				override val rotationDegrees = sceneRotation
			}

			override fun close() {
				closed.countDown()
			}
		}
	}
}
