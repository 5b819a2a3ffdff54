/*
 * Reads the newest device images, saves each as a downscaled JPEG in the app cache and reports
 * their file URIs through the option callbacks. getRecentPhotos requests the storage permission
 * and, once granted, calls queryRecentPhotos. That function first deletes earlier previews by
 * their shared name prefix, walks MediaStore newest first and passes each decoded bitmap to
 * savePreview. On the flows shown, success or fail is followed by complete, and a denied
 * permission gives success with an empty list. getRecentPhotosByJs maps the JSON-object options
 * onto the typed ones.
 */
package uts.sdk.modules.mhmRecentPhotos

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.MediaStore
import android.content.ContentUris
import io.dcloud.uts.Date
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.times
import io.dcloud.uts.toString
import java.io.File
import java.io.FileOutputStream

/**
 * Every preview name starts with this prefix, and clearRecentPhotoCache matches on it, so other
 * cache files are left alone.
 */
val CACHE_PREFIX = "mhm_recent_photo_"

fun cacheDirectory(): File? {
	return UTSAndroid.getAppContext()?.cacheDir
}

/**
 * Returns silently when there is no context or the directory cannot be listed; delete results are
 * not checked.
 */
val clearRecentPhotoCache = fun() {
	val directory = cacheDirectory() ?: return
	val files = directory.listFiles() ?: return
	for (file in files) {
		if (file.name.startsWith(CACHE_PREFIX)) {
			file.delete()
		}
	}
}

fun savePreview (bitmap: Bitmap, index: Number): String? {
	val directory = cacheDirectory() ?: return null
	val width = bitmap.width
	val height = bitmap.height
	val maxSide = 1080.0
	// Scale is capped at 1, so images only shrink: 4000x3000 gives 1080/4000 = 0.27, or 1080x810,
	// while 800x600 keeps scale 1 and the original bitmap.
	val scale: Number = Math.min(1.0, maxSide / Math.max(width, height).toDouble())
	val targetWidth = Math.round(width * scale).toInt()
	val targetHeight = Math.round(height * scale).toInt()
	val previewBitmap = if (scale < 1) {
		Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
	} else {
		bitmap
	}
	// The timestamp plus the index keeps names apart when several previews are written in the same
	// millisecond.
	val file = File(directory, "${CACHE_PREFIX}${Date.now().toString(10)}_${index.toString(10)}.jpg")
	FileOutputStream(file).use { stream ->
		previewBitmap.compress(Bitmap.CompressFormat.JPEG, 88, stream)
		stream.flush()
	}
	// The scaled copy and the source bitmap are both recycled, so callers must not use the bitmap
	// they passed in after this returns.
	if (previewBitmap != bitmap) {
		previewBitmap.recycle()
	}
	bitmap.recycle()
	return "file://${file.absolutePath}"
}

fun queryRecentPhotos (options: RecentPhotosOptions) {
	val context = UTSAndroid.getAppContext()
	if (context == null) {
		options.fail?.invoke("无法访问系统相册")
		options.complete?.invoke()
		return
	}
	// Clearing here means paths returned by an earlier call stop existing once a new query starts.
	clearRecentPhotoCache()
	// Requested count is clamped to the range 1..4
	val wantedCount: Number = options.count ?: 4
	// For example, count 10 gives 4, count 0 gives 1, and a missing count becomes 4.
	val maxCount: Number = Math.max(1, Math.min(wantedCount, 4))
	val resolver = context.contentResolver
	val projection = arrayOf<String>(MediaStore.Images.Media._ID)
	val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"
	val cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder)
	val photos: UTSArray<String> = UTSArray<String>()
	if (cursor != null) {
		val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
		// Unreadable rows add nothing, so later rows can fill their place until maxCount is
		// reached.
		while (cursor.moveToNext() && photos.length < maxCount) {
			val id = cursor.getLong(idColumn)
			val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
			try {
				val input = resolver.openInputStream(uri)
				if (input != null) {
					val bitmap = input.use { BitmapFactory.decodeStream(it) }
					if (bitmap != null) {
						// Using the current list length keeps file indexes consecutive even when
						// earlier rows were skipped.
						val path = savePreview(bitmap, photos.length)
						if (path != null) {
							photos.push(path)
						}
					}
				}
			}
			catch (e: Throwable) {
				// A failure on one image is logged and skipped rather than ending the query.
				console.error("读取最近照片失败：", e)
			}
		}
		cursor.close()
	}
	// The list may hold fewer than maxCount paths, or none if the cursor was null.
	options.success?.invoke(photos)
	options.complete?.invoke()
}

val getRecentPhotos = fun(options: RecentPhotosOptions): Unit {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		options.fail?.invoke("无法访问系统相册")
		options.complete?.invoke()
		return
	}

	// TIRAMISU is API 33, where READ_MEDIA_IMAGES replaces READ_EXTERNAL_STORAGE.
	val permission: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
		Manifest.permission.READ_MEDIA_IMAGES
	} else {
		Manifest.permission.READ_EXTERNAL_STORAGE
	}

	// Without the permission an empty list is reported instead of an error
	UTSAndroid.requestSystemPermission(
		activity,
		_uA(permission),
		fun(allRight: Boolean, _: kotlin.Any?) {
			if (allRight) {
				queryRecentPhotos(options)
			} else {
				options.success?.invoke(UTSArray<String>())
				options.complete?.invoke()
			}
		},
		fun(_: Boolean, _: kotlin.Any?) {
			// This second handler ignores its arguments and also reports an empty success, then
			// complete.
			options.success?.invoke(UTSArray<String>())
			options.complete?.invoke()
		}
	)
}

fun clearRecentPhotoCacheByJs(): Unit {
    clearRecentPhotoCache()
}

/**
 * Each UTSCallback is wrapped in a typed function, so JSON-object callers share the
 * getRecentPhotos flow.
 */
fun getRecentPhotosByJs(options: RecentPhotosOptionsJSONObject) {
	getRecentPhotos(RecentPhotosOptions(count = options.count, success = fun(result: UTSArray<String>) {
		options.success?.invoke(result)
	}, fail = fun(error: String) {
		options.fail?.invoke(error)
	}, complete = fun() {
		options.complete?.invoke()
	}))
}
