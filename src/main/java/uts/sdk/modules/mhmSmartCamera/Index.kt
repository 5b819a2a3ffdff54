/*
 * Exposes script-facing calls that check for a host activity and then start, stop or switch the
 * mode of one camera session kept in activeSession, plus view-building helpers and a step that
 * prepares captured photos for upload. Start, stop and mode changes are each posted to the UI
 * thread, so they run in the order they were called. Start closes any earlier session before
 * creating and storing the new one. The ByJs wrappers turn script options into typed options.
 * copyForUpload rotates, downsizes and re-encodes a capture into the cache directory.
 */
package uts.sdk.modules.mhmSmartCamera

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.GradientDrawable
import android.media.ExifInterface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import io.dcloud.uts.Date
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.times
import io.dcloud.uts.toString

import java.io.File
import java.io.FileOutputStream

/**
 * Same values as Android's ViewGroup.LayoutParams MATCH_PARENT and WRAP_CONTENT, so they can be
 * passed as width or height to layoutChild.
 */
val MATCH_PARENT = -1
val WRAP_CONTENT = -2
/**
 * Read and replaced only inside runnables posted to the UI thread, so these calls never touch it
 * at the same time.
 */
var activeSession: SimilarGoodsCameraSession? = null

/**
 * Only checks that an activity is available; it does not check camera permission or hardware.
 */
val isSimilarGoodsCameraSupported = fun (): Boolean {
    return UTSAndroid.getUniActivity() != null
}

/**
 * Returns true once the work is posted, before the session exists; a failure while building or
 * starting the session is reported only through onError.
 */
val startSimilarGoodsCamera = fun (options: SimilarGoodsCameraOptions): Boolean {
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        return false
    }
    try {
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                try {
                    // A repeated start closes the previous session first, so only the newest one
                    // stays referenced.
                    activeSession?.close()
                    val session = SimilarGoodsCameraSession(activity, options)
                    activeSession = session
                    session.start()
                } catch (e: Throwable) {
                    console.error("启动智能相机失败：", e)
                    options.onError?.invoke("无法启动相机，请检查权限")
                }
            }
        })
        return true
    } catch (e: Throwable) {
        console.error("启动智能相机失败：", e)
        options.onError?.invoke("无法启动相机，请检查权限")
        return false
    }
}

/**
 * The session stays referenced after close; only a later start replaces it.
 */
val stopSimilarGoodsCamera = fun (): Unit {
    val activity = UTSAndroid.getUniActivity()
    if (activity != null) {
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                activeSession?.close()
            }
        })
    }
}

/**
 * The mode string is passed on unchecked; it does nothing when no session has been started.
 */
val setSimilarGoodsCameraMode = fun (mode: String): Unit {
    val activity = UTSAndroid.getUniActivity()
    if (activity != null) {
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                activeSession?.setMode(mode)
            }
        })
    }
}

// Converts a size in rpx (750 units per screen width) to pixels; falls back to half the value when the screen width is unknown.
internal fun rpx(value: Number): Int {
    val screenWidth = UTSAndroid.getAppContext()?.resources?.displayMetrics?.widthPixels ?: 0
    if (screenWidth <= 0) {
        return Math.round(value / 2).toInt()
    }
    // For example, 100 rpx on a 1080-pixel-wide screen gives round(100 * 1080 / 750) = 144 pixels;
    // with no width it gives 50.
    return Math.round(value * screenWidth / 750.0).toInt()
}

/**
 * The size is applied through TextView.textSize, which is in sp; turning off font padding keeps
 * the view's height close to the glyphs.
 */
internal fun textView(text: String, size: Number, color: Number): TextView {
    val view = TextView(UTSAndroid.getAppContext())
    view.text = text
    view.textSize = size.toFloat()
    view.setTextColor(color.toInt())
    view.gravity = Gravity.CENTER
    view.includeFontPadding = false
    return view
}

/**
 * The radius is in pixels, so callers convert it with rpx first.
 */
internal fun roundedBackground(color: Number, radius: Number): GradientDrawable {
    val drawable = GradientDrawable()
    drawable.setColor(color.toInt())
    drawable.cornerRadius = radius.toFloat()
    return drawable
}

internal fun ovalShape(): GradientDrawable {
    val shape = GradientDrawable()
    shape.shape = GradientDrawable.OVAL
    return shape
}

/**
 * Returns the same child it was given, so a caller can add a view and keep a reference in one
 * expression; width and height may be MATCH_PARENT or WRAP_CONTENT.
 */
internal fun layoutChild(parent: FrameLayout, child: View, width: Number, height: Number, gravity: Int, top: Number, left: Number): View {
    val params = FrameLayout.LayoutParams(width.toInt(), height.toInt(), gravity)
    params.topMargin = top.toInt()
    params.leftMargin = left.toInt()
    parent.addView(child, params)
    return child
}

/**
 * Falls back to a dark rounded placeholder when the path is null, cannot be decoded or makes
 * decoding throw.
 */
internal fun photoThumb(activity: Activity, path: String?): ImageView {
    val view = ImageView(activity)
    if (path != null) {
        try {
            val source = if (path.startsWith("file://")) path.substring(7) else path
            val bitmap = BitmapFactory.decodeFile(source)
            if (bitmap != null) {
                view.setImageBitmap(bitmap)
                view.scaleType = ImageView.ScaleType.CENTER_CROP
                return view
            }
        } catch (e: Throwable) {
            console.error("读取最近照片缩略图失败：", e)
        }
    }
    view.background = roundedBackground(Color.rgb(52, 57, 70), rpx(8))
    return view
}

// Applies the EXIF rotation, limits the longest edge and writes a JPEG copy into the cache directory; the source file is deleted.
internal fun copyForUpload(source: File): String? {
    try {
        val bitmap = BitmapFactory.decodeFile(source.getAbsolutePath())
        if (bitmap == null) {
            return null
        }
        var prepared = bitmap
        // If the EXIF data cannot be read, the bitmap is uploaded in its original orientation.
        try {
            val exif = ExifInterface(source.absolutePath)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val rotation: Number = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
            // Rotating by 90 or 270 swaps width and height, so the size limit below is checked
            // against the rotated bitmap.
            if (rotation != 0) {
                val matrix = Matrix()
                matrix.postRotate(rotation.toFloat())
                prepared = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }
        } catch (e: Throwable) {
            console.warn("读取照片方向失败，按原方向上传：", e)
        }
        val maxEdge = 2560
        val width = prepared.width
        val height = prepared.height
        // For example, 4000x3000 gives scale 2560/4000 = 0.64 and output 2560x1920; an image of
        // 2000x1500 keeps scale 1 and is not resized.
        val scale = Math.min(1.0, maxEdge / Math.max(width, height).toDouble())
        val output = if (scale < 1) {
            Bitmap.createScaledBitmap(prepared, Math.round(width * scale).toInt(), Math.round(height * scale).toInt(), true)
        } else {
            prepared
        }
        // The name uses the current time in milliseconds, written in base 10.
        val file = File(UTSAndroid.getAppContext()!!.cacheDir, "mhm_similar_" + Date.now().toString(10) + ".jpg")
        FileOutputStream(file).use { stream ->
            output.compress(Bitmap.CompressFormat.JPEG, 92, stream)
            stream.flush()
        }
        // The identity checks recycle each distinct bitmap exactly once, because output may be
        // prepared and prepared may be the decoded bitmap.
        if (output !== prepared) {
            output.recycle()
        }
        if (prepared !== bitmap) {
            prepared.recycle()
        }
        bitmap.recycle()
        source.delete()
        return "file://" + file.absolutePath
    } catch (e: Throwable) {
        console.error("处理相机图片失败：", e)
        return null
    }
}

fun isSimilarGoodsCameraSupportedByJs(): Boolean {
    return isSimilarGoodsCameraSupported()
}

/**
 * Each callback becomes a non-null lambda that calls the script callback only if it is set, so a
 * missing script callback acts as a no-op.
 */
fun startSimilarGoodsCameraByJs(options: SimilarGoodsCameraOptionsJSONObject): Boolean {
    return startSimilarGoodsCamera(SimilarGoodsCameraOptions(options.mode, options.canUseSearch, options.albumPhotos, fun (mode: String): Unit {
        options.onModeChange?.invoke(mode)
    }, fun (path: String): Unit {
        options.onPhoto?.invoke(path)
    }, fun (type: String, value: String): Unit {
        options.onScan?.invoke(type, value)
    }, fun (): Unit {
        options.onAlbum?.invoke()
    }, fun (path: String): Unit {
        options.onAlbumPhoto?.invoke(path)
    }, fun (): Unit {
        options.onReady?.invoke()
    }, fun (message: String): Unit {
        options.onError?.invoke(message)
    }))
}

fun stopSimilarGoodsCameraByJs(): Unit {
    stopSimilarGoodsCamera()
}

fun setSimilarGoodsCameraModeByJs(mode: String): Unit {
    setSimilarGoodsCameraMode(mode)
}
