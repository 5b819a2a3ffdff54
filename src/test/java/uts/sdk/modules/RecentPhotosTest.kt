/*
 * Runs mhmRecentPhotos under Robolectric, with a HostActivity as host and images added to
 * MediaStoreProvider, newest last. query() collects the list given to success and the order in
 * which success, fail and complete fire. The tests cover a granted read permission, a refused one,
 * and clearing the cache.
 */
package uts.sdk.modules

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import java.io.File
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.host.HostActivity
import stubs.host.MediaStoreProvider
import uts.sdk.modules.mhmRecentPhotos.RecentPhotosOptions
import uts.sdk.modules.mhmRecentPhotos.clearRecentPhotoCache
import uts.sdk.modules.mhmRecentPhotos.getRecentPhotos

/** mhmRecentPhotos as the host calls it, with images in the media store stand-in. */
@RunWith(RobolectricTestRunner::class)
class RecentPhotosTest {
	@get:Rule
	val folder = TemporaryFolder()

	private lateinit var activity: HostActivity

	@Before
	fun setUp() {
		activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
		UTSAndroid.hostActivity = activity
		MediaStoreProvider.install()
	}

	private fun image(name: String, width: Int, height: Int): File {
		val file = folder.newFile(name)
		// Written as a full-quality PNG, so the decoded size matches the width and height asked
		// for.
		FileOutputStream(file).use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
		return file
	}

	private fun query(count: Number?): Pair<UTSArray<String>?, List<String>> {
		val events = mutableListOf<String>()
		var photos: UTSArray<String>? = null
		getRecentPhotos(RecentPhotosOptions(count = count, success = {
			photos = it
			events.add("success")
		}, fail = { events.add("fail") }, complete = { events.add("complete") }))
		// photos is read right after the call, so query only works if success runs before
		// getRecentPhotos returns; an answer posted for later would leave it null.
		return Pair(photos, events)
	}

	@Test
	fun givesTheNewestPhotosAsSmallPreviews() {
		shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
		for (i in 1..4) {
			MediaStoreProvider.add(image("old$i.png", 200, 100))
		}
		MediaStoreProvider.add(image("newest.png", 3000, 2000))

		// Five images and a count of 9 must yield exactly 4 photos, so the module holds the count
		// down.
		val (photos, events) = query(9)
		assertEquals(listOf("success", "complete"), events)
		assertEquals(4, photos!!.size)
		assertTrue(photos.all { it.startsWith("file://") })
		val newest = BitmapFactory.decodeFile(photos[0].removePrefix("file://"))
		// The newest 3000×2000 image must come first, scaled by 1080/3000 to 1080×720 with its
		// aspect kept. The 200-wide old image at index 1 must stay 200 wide.
		assertEquals(1080, newest.width)
		assertEquals(720, newest.height)
		assertEquals(200, BitmapFactory.decodeFile(photos[1].removePrefix("file://")).width)

		// A count of 0 must still yield one photo.
		assertEquals(1, query(0).first!!.size)
	}

	@Test
	fun refusedGivesAnEmptyList() {
		// A refused permission must still give success and complete with an empty list, never
		// fail.
		shadowOf(activity.application).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES)
		MediaStoreProvider.add(image("photo.png", 20, 10))
		val (photos, events) = query(2)
		assertEquals(listOf("success", "complete"), events)
		assertTrue(photos!!.isEmpty())
	}

	@Test
	fun clearRemovesOnlyItsOwnPreviews() {
		shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
		MediaStoreProvider.add(image("photo.png", 20, 10))
		val preview = File(query(1).first!![0].removePrefix("file://"))
		val other = File(activity.cacheDir, "other.jpg")
		// A file of another name in the same cache directory must survive, so clearing deletes
		// only the module's own previews.
		other.writeText("kept")
		clearRecentPhotoCache()
		assertFalse(preview.exists())
		assertTrue(other.exists())
	}
}
