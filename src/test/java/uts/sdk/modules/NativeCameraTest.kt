/*
 * Checks under plain JUnit, without Robolectric, how each mhmNativeCamera call reports through its
 * callbacks. Start, capture and scan fail with UNSUPPORTED_PLATFORM. Resume answers success with
 * no arguments, and mode, recent photos, suspend and stop report nothing. All events go into one
 * list, so the final comparison also fixes their order.
 */
package uts.sdk.modules

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import uts.sdk.modules.mhmNativeCamera.CaptureNativePhotoOptions
import uts.sdk.modules.mhmNativeCamera.NativeCameraError
import uts.sdk.modules.mhmNativeCamera.NativeCameraFrame
import uts.sdk.modules.mhmNativeCamera.ResumeNativeCameraOptionsJSONObject
import uts.sdk.modules.mhmNativeCamera.ScanNativeImageOptionsJSONObject
import uts.sdk.modules.mhmNativeCamera.SetNativeCameraModeOptions
import uts.sdk.modules.mhmNativeCamera.SetNativeCameraRecentPhotosOptions
import uts.sdk.modules.mhmNativeCamera.StartNativeCameraOptions
import uts.sdk.modules.mhmNativeCamera.captureNativePhoto
import uts.sdk.modules.mhmNativeCamera.resumeNativeCameraByJs
import uts.sdk.modules.mhmNativeCamera.scanNativeImageByJs
import uts.sdk.modules.mhmNativeCamera.setNativeCameraMode
import uts.sdk.modules.mhmNativeCamera.setNativeCameraRecentPhotos
import uts.sdk.modules.mhmNativeCamera.startNativeCamera
import uts.sdk.modules.mhmNativeCamera.stopNativeCamera
import uts.sdk.modules.mhmNativeCamera.suspendNativeCamera

/** mhmNativeCamera on Android: a placeholder that refuses the camera and answers resume. */
class NativeCameraTest {
	private val events = mutableListOf<String>()

	/**
	 * Records the name followed by the argument list, with each NativeCameraError replaced by its
	 * code. A fail with an error gives "scan[UNSUPPORTED_PLATFORM]", and a call with no arguments
	 * gives "resume[]".
	 */
	private fun recorder(name: String) = object : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? {
			events.add(name + args.map { (it as? NativeCameraError)?.code ?: it })
			return null
		}
	}

	@Test
	fun refusesTheCameraAndAnswersResume() {
		val frame = NativeCameraFrame(0, 0, 100, 100)
		startNativeCamera(StartNativeCameraOptions("scan", frame, frame, success = { events.add("success") }, fail = { events.add("start " + it.code) }))
		captureNativePhoto(CaptureNativePhotoOptions(success = { events.add("photo") }, fail = { events.add("capture " + it.code) }))
		val scan = ScanNativeImageOptionsJSONObject()
		scan.filePath = "/sdcard/code.png"
		scan.success = recorder("scanned")
		scan.fail = recorder("scan")
		scanNativeImageByJs(scan)
		val resume = ResumeNativeCameraOptionsJSONObject()
		resume.success = recorder("resume")
		resumeNativeCameraByJs(resume)
		setNativeCameraMode(SetNativeCameraModeOptions("photo", frame))
		setNativeCameraRecentPhotos(SetNativeCameraRecentPhotosOptions(UTSArray()))
		suspendNativeCamera()
		stopNativeCamera()
		// Neither "success" nor "photo" may appear, so the success callbacks of start and capture
		// and the scanned callback must never fire.
		assertEquals(listOf("start UNSUPPORTED_PLATFORM", "capture UNSUPPORTED_PLATFORM", "scan[UNSUPPORTED_PLATFORM]", "resume[]"), events)
	}
}
