/*
 * Drives mhmSmartCamera under Robolectric in a HostActivity, with the picture the camera sees set
 * through LifecycleCameraController's static scene and sceneRotation. start() opens the camera
 * with callbacks that append text to one events list, then waits for "ready". The tests tap
 * overlay controls through CameraOverlay and check the events, the saved photo, whether the
 * overlay is still shown, and the navigation bar colour.
 */
package uts.sdk.modules

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import androidx.camera.view.LifecycleCameraController
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.pelrotor.ctprinter.ctpl.SdkHarness.await
import com.pelrotor.ctprinter.ctpl.SdkHarness.settle
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.host.CameraOverlay
import stubs.host.HostActivity
import uts.sdk.modules.mhmSmartCamera.SimilarGoodsCameraOptions
import uts.sdk.modules.mhmSmartCamera.isSimilarGoodsCameraSupported
import uts.sdk.modules.mhmSmartCamera.setSimilarGoodsCameraMode
import uts.sdk.modules.mhmSmartCamera.startSimilarGoodsCamera
import uts.sdk.modules.mhmSmartCamera.stopSimilarGoodsCamera

/** mhmSmartCamera as the host calls it, with the camera stand-in seeing the picture each test gives. */
@RunWith(RobolectricTestRunner::class)
class SmartCameraTest {
	@get:Rule
	val folder = TemporaryFolder()

	private lateinit var activity: HostActivity
	/**
	 * Synchronized because await conditions read the list while the camera callbacks append to it.
	 */
	private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())

	@Before
	fun setUp() {
		activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
		UTSAndroid.hostActivity = activity
		// These statics outlive a test, so each test starts with no picture and no rotation unless
		// it sets them.
		LifecycleCameraController.scene = null
		LifecycleCameraController.sceneRotation = 0
	}

	private fun start(mode: String, canUseSearch: Boolean = true, albumPhotos: List<String> = listOf()) {
		assertTrue(startSimilarGoodsCamera(SimilarGoodsCameraOptions(mode, canUseSearch, _uA(*albumPhotos.toTypedArray()),
			onModeChange = { events.add("mode $it") }, onPhoto = { events.add("photo $it") },
			onScan = { type, value -> events.add("scan $type $value") }, onAlbum = { events.add("album") },
			onAlbumPhoto = { events.add("albumPhoto $it") }, onReady = { events.add("ready") },
			onError = { events.add("error $it") })))
		// start returns only after "ready", so the overlay's controls can be tapped at once.
		await { events.contains("ready") }
	}

	private fun code(format: BarcodeFormat, text: String, width: Int, height: Int): Bitmap {
		val matrix = MultiFormatWriter().encode(text, format, width, height)
		// Leaves a 20-pixel white margin on every side, so a W×H matrix becomes a (W+40)×(H+40)
		// bitmap.
		val bitmap = Bitmap.createBitmap(matrix.width + 40, matrix.height + 40, Bitmap.Config.ARGB_8888)
		bitmap.eraseColor(Color.WHITE)
		for (x in 0 until matrix.width) {
			for (y in 0 until matrix.height) {
				if (matrix.get(x, y)) bitmap.setPixel(x + 20, y + 20, Color.BLACK)
			}
		}
		return bitmap
	}

	@Test
	fun supportedOnlyWithAHostActivity() {
		assertTrue(isSimilarGoodsCameraSupported())
		// With no host Activity, support must be reported as false.
		UTSAndroid.hostActivity = null
		assertFalse(isSimilarGoodsCameraSupported())
	}

	@Test
	fun shutterGivesAnUprightBoundedPhotoAndCloses() {
		LifecycleCameraController.scene = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888)
		// A 3000×2000 scene rotated 90 is upright 2000×3000. The long side must become 2560, so
		// the width becomes 2000×2560/3000 ≈ 1706.7, rounded to 1707.
		LifecycleCameraController.sceneRotation = 90
		start("search")
		assertNotNull(CameraOverlay.root(activity))
		CameraOverlay.tap(activity, "shutter")
		await { events.any { it.startsWith("photo ") } }
		val path = events.first { it.startsWith("photo ") }.removePrefix("photo ")
		assertTrue(path.startsWith("file://") && path.endsWith(".jpg"))
		val photo = BitmapFactory.decodeFile(path.removePrefix("file://"))
		assertEquals(2560, photo.height)
		assertEquals(1707, photo.width)
		// The overlay must be gone once the photo is reported.
		assertNull(CameraOverlay.root(activity))
	}

	@Test
	fun scanReportsEachKindOfCodeOnceAndCloses() {
		LifecycleCameraController.scene = code(BarcodeFormat.QR_CODE, "https://shop.test/item/42", 240, 240)
		start("scan")
		await { events.any { it.startsWith("scan ") } }
		// Runs the looper 200 ms longer, so a repeated report of the same code would show up; only
		// one is allowed.
		settle(200)
		assertEquals(listOf("scan QR https://shop.test/item/42"), events.filter { it.startsWith("scan ") })
		assertNull(CameraOverlay.root(activity))

		events.clear()
		// Reopening after the overlay closed must work, and a CODE_128 code must be reported as
		// type BARCODE.
		LifecycleCameraController.scene = code(BarcodeFormat.CODE_128, "6901234567892", 480, 120)
		start("scan")
		await { events.contains("scan BARCODE 6901234567892") }
	}

	@Test
	fun thumbnailsAlbumBarAndModes() {
		val photo = File(folder.root, "recent.png")
		FileOutputStream(photo).use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
		LifecycleCameraController.scene = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)
		// The same path twice gives two thumbnails, so the pick below can be matched by path.
		start("search", albumPhotos = listOf(photo.path, photo.path))
		// A thumbnail picked while the shutter's photo is still being copied is the only result.
		val shutter = CameraOverlay.control(activity, "shutter")
		shutter.performClick()
		val looper = shadowOf(Looper.getMainLooper())
		val deadline = System.currentTimeMillis() + 10000
		// Runs one task at a time and stops as soon as the shutter is enabled again. idle() would
		// run every queued task first, possibly including delivery of the shutter's photo, before
		// the thumbnail tap.
		while (!shutter.isEnabled && System.currentTimeMillis() < deadline) {
			if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
		}
		// Index 1 is the second thumbnail.
		CameraOverlay.tap(activity, "thumbnail:1")
		settle(500)
		assertTrue(events.contains("albumPhoto ${photo.path}"))
		// Even after 500 ms no photo is reported, so the pending shutter photo is dropped once a
		// thumbnail is picked.
		assertFalse(events.any { it.startsWith("photo ") })
		assertNull(CameraOverlay.root(activity))

		// The thumbnail pick closed the overlay, so the camera is started again.
		start("search")
		CameraOverlay.tap(activity, "album")
		assertTrue(events.contains("album"))

		events.clear()
		start("search", canUseSearch = false)
		CameraOverlay.tap(activity, "tab:扫码入库")
		setSimilarGoodsCameraMode("search")
		CameraOverlay.tap(activity, "tab:搜同款")
		// Across both tab taps and the call asking for search while search is not allowed, exactly
		// one mode change, to scan, may be reported.
		assertEquals(listOf("ready", "mode scan"), events)
		stopSimilarGoodsCamera()

		start("scan")
		// With search allowed by default, the same call must now report mode search.
		setSimilarGoodsCameraMode("search")
		assertTrue(events.contains("mode search"))
	}

	@Test
	fun stopRemovesTheOverlayAndRestoresTheNavigationBar() {
		activity.window.navigationBarColor = Color.RED
		start("scan")
		// Starting paints the navigation bar black, and stopping must restore the red set before.
		assertEquals(Color.BLACK, activity.window.navigationBarColor)
		stopSimilarGoodsCamera()
		assertNull(CameraOverlay.root(activity))
		assertEquals(Color.RED, activity.window.navigationBarColor)
	}
}
