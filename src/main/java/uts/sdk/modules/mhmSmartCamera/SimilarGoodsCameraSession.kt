/*
 * Runs a full-screen dark camera layer over an Activity. start() attaches a CameraX preview bound
 * to the activity, draws a scan frame, an album strip, a shutter and two mode tabs on top of it,
 * and darkens the system navigation bar. The mode field decides which path is live. In "search"
 * the shutter takes a photo, which is copied off the main thread and handed to onPhoto. In "scan"
 * each analysis frame goes to an ML Kit barcode scanner, and the first non-empty value goes to
 * onScan. Every exit runs through close(), which sets isClosed once, restores the navigation bar,
 * releases the camera, scanner and executor, and removes the views. Results that arrive later
 * check isClosed and are dropped.
 */
package uts.sdk.modules.mhmSmartCamera

import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console
import io.dcloud.uts.toString

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 深色相机会话：底部相册/拍照/模式 Tab 都在项目内绘制。
 */
class SimilarGoodsCameraSession(
  private val activity: Activity
, private val options: SimilarGoodsCameraOptions
) {
  /**
   * Root holds the preview and every control. It is the one view added to the activity and removed
   * in close, so all drawn content leaves with it.
   */
  private val root = FrameLayout(activity)
  private val preview = PreviewView(activity)
  private val controller = LifecycleCameraController(activity)
  private val scanner: BarcodeScanner

  /**
   * With a single thread, frames are analyzed one at a time off the main thread. close() shuts it
   * down.
   */
  private val analysisExecutor: ExecutorService
  private var scanOverlay: View? = null
  private var shutter: View? = null
  private var searchTab: TextView? = null
  private var scanTab: TextView? = null
  private var modeUnderline: View? = null
  private var scanLine: View? = null
  private var scanLineAnimator: ObjectAnimator? = null
  private var modeUnderlineAnimator: ObjectAnimator? = null
  /**
   * Starts from options.mode without the canUseSearch check that setMode applies.
   */
  private var mode: String = options.mode
  /**
   * Set only by close and never reset, so a session is single use. Every async path checks it
   * before acting.
   */
  private var isClosed = false
  /**
   * Set when a code is accepted, so frames that finish before the main-thread close are dropped.
   * setMode clears it.
   */
  private var isResolvingCode = false
  private var originalNavigationColor = 0
  private var originalNavigationFlags = 0
  /**
   * Holds only the light-navigation bit masked out of systemUiVisibility. It is 0 when that bit
   * was off.
   */
  private var originalLightNavigation = 0
  private var originalNavigationContrast = false
  /**
   * True only between a save in applyNavigationStyle and restoreNavigationStyle. A close before
   * any save leaves the window untouched.
   */
  private var navigationStyleSaved = false

  init {
    // The scanner accepts twelve formats, covering both 2D codes and 1D barcodes.
    val scannerOptions = BarcodeScannerOptions.Builder()
      .setBarcodeFormats(
        Barcode.FORMAT_QR_CODE,
        Barcode.FORMAT_CODE_128,
        Barcode.FORMAT_CODE_39,
        Barcode.FORMAT_CODE_93,
        Barcode.FORMAT_EAN_13,
        Barcode.FORMAT_EAN_8,
        Barcode.FORMAT_ITF,
        Barcode.FORMAT_UPC_A,
        Barcode.FORMAT_UPC_E,
        Barcode.FORMAT_PDF417,
        Barcode.FORMAT_CODABAR,
        Barcode.FORMAT_DATA_MATRIX
      ).build()
    scanner = BarcodeScanning.getClient(scannerOptions)
    analysisExecutor = Executors.newSingleThreadExecutor()
  }

  fun start() {
    // View work must run on the UI thread. The isClosed check covers a close() that lands before
    // this posted block runs.
    activity.runOnUiThread {
      if (isClosed) {
        return@runOnUiThread
      }
      try {
        applyNavigationStyle()
        root.setBackgroundColor(android.graphics.Color.BLACK)
        preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE)
        // The preview is added first, and FrameLayout draws children in add order, so the controls
        // created later sit above it.
        root.addView(
          preview,
          FrameLayout.LayoutParams(
            MATCH_PARENT,
            MATCH_PARENT
          )
        )
        controller.setImageCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
        // KEEP_ONLY_LATEST drops frames while one is still being analyzed, so slow decoding never
        // builds a queue.
        controller.setImageAnalysisBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        controller.setImageAnalysisAnalyzer(
          analysisExecutor,
          SimilarGoodsBarcodeAnalyzer(this)
        )
        preview.setController(controller)
        activity.addContentView(
          root,
          ViewGroup.LayoutParams(
            MATCH_PARENT,
            MATCH_PARENT
          )
        )
        // If the activity is not a LifecycleOwner, this cast throws, and the catch below handles
        // it like any other start failure.
        controller.bindToLifecycle(activity as LifecycleOwner)
        createControls()
        renderMode()
        options.onReady?.invoke()
      } catch (error: Throwable) {
        console.error("CameraX 预览初始化失败：", error)
        options.onError?.invoke("相机预览初始化失败，请检查摄像头权限")
        close()
      }
    }
  }

  // ─── 扫码取景框与底部深色相机控制栏 ───
  private fun createControls() {
    // Without display metrics, width and height fall back to 0, and the Math.max guards below keep
    // every offset at 0 or more.
    val metrics = activity.resources?.displayMetrics
    val screenWidth = metrics?.widthPixels ?: 0
    val screenHeight = metrics?.heightPixels ?: 0
    val barHeight = rpx(250)
    val barTop = Math.max(0, screenHeight - barHeight)
    val shutterSize = rpx(156)
    val shutterLeft = Math.max(0, (screenWidth - shutterSize) / 2)
    // The shutter sits rpx(272) above the bar's top edge, over the preview rather than inside the
    // bar.
    val shutterTop = Math.max(0, barTop - rpx(272))
    val tabWidth = rpx(300)
    val tabHeight = rpx(80)
    val tabLeft = Math.max(0, (screenWidth - tabWidth) / 2)

    // 扫码取景框水平居中，位于底部栏上方。
    val scanOverlayView = FrameLayout(activity)
    // The box is square. Its width is capped at rpx(500), shrinks to leave rpx(96) of total side
    // margin on narrow screens, and never drops below 1.
    val scanBoxWidth = Math.min(rpx(500), Math.max(1, screenWidth - rpx(96)))
    val scanBoxLeft = Math.max(0, Math.round((screenWidth - scanBoxWidth) / 2.0).toInt())
    // The box is centred in the space above the bar, then raised rpx(36). For example, a barTop of
    // 1500 px and a 600 px box give 450 - rpx(36). The max keeps it at least rpx(120) from the
    // top.
    val desiredScanTop = Math.round((barTop - scanBoxWidth) / 2.0).toInt() - rpx(36)
    val scanBoxTop = Math.max(rpx(120), desiredScanTop)
    val cornerLength = rpx(44)
    val cornerStroke = rpx(6)
    fun corner(): GradientDrawable {
      val drawable = GradientDrawable()
      drawable.setColor(android.graphics.Color.WHITE)
      drawable.setCornerRadius(rpx(2).toFloat())
      return drawable
    }

    // These eight bars form four L-shaped corners, each made of one cornerLength-by-cornerStroke
    // bar and one cornerStroke-by-cornerLength bar. Right and bottom pieces are offset by their
    // own size so they end flush with the box edge. layoutChild returns the child, so its
    // background is set inline.
    layoutChild(scanOverlayView, View(activity), cornerLength, cornerStroke, android.view.Gravity.TOP or android.view.Gravity.LEFT, scanBoxTop, scanBoxLeft).background = corner()
    layoutChild(scanOverlayView, View(activity), cornerStroke, cornerLength, android.view.Gravity.TOP or android.view.Gravity.LEFT, scanBoxTop, scanBoxLeft).background = corner()
    layoutChild(scanOverlayView, View(activity), cornerLength, cornerStroke, android.view.Gravity.TOP or android.view.Gravity.LEFT, scanBoxTop, scanBoxLeft + scanBoxWidth - cornerLength).background = corner()
    layoutChild(scanOverlayView, View(activity), cornerStroke, cornerLength, android.view.Gravity.TOP or android.view.Gravity.LEFT, scanBoxTop, scanBoxLeft + scanBoxWidth - cornerStroke).background = corner()
    layoutChild(scanOverlayView, View(activity), cornerLength, cornerStroke, android.view.Gravity.TOP or android.view.Gravity.LEFT, scanBoxTop + scanBoxWidth - cornerStroke, scanBoxLeft).background = corner()
    layoutChild(scanOverlayView, View(activity), cornerStroke, cornerLength, android.view.Gravity.TOP or android.view.Gravity.LEFT, scanBoxTop + scanBoxWidth - cornerLength, scanBoxLeft).background = corner()
    layoutChild(scanOverlayView, View(activity), cornerLength, cornerStroke, android.view.Gravity.TOP or android.view.Gravity.LEFT, scanBoxTop + scanBoxWidth - cornerStroke, scanBoxLeft + scanBoxWidth - cornerLength).background = corner()
    layoutChild(scanOverlayView, View(activity), cornerStroke, cornerLength, android.view.Gravity.TOP or android.view.Gravity.LEFT, scanBoxTop + scanBoxWidth - cornerLength, scanBoxLeft + scanBoxWidth - cornerStroke).background = corner()

    scanLine = View(activity).apply {
      val drawable = GradientDrawable()
      drawable.setColor(android.graphics.Color.rgb(255, 51, 78))
      drawable.setCornerRadius(rpx(2).toFloat())
      background = drawable
    }
    // The inset is 6% of the box. A 500-wide box gives an inset of 30 and a 440-wide line.
    val scanLineInset = Math.round(scanBoxWidth * 0.06).toInt()
    val scanLineWidth = Math.max(1, scanBoxWidth - scanLineInset * 2)
    // Travel subtracts the line's rpx(4) height, so at the far end the line's bottom rests on the
    // lower inset instead of passing it.
    val scanLineTravel = Math.max(1, scanBoxWidth - scanLineInset * 2 - rpx(4))
    layoutChild(scanOverlayView, scanLine!!, scanLineWidth, rpx(4), android.view.Gravity.TOP or android.view.Gravity.LEFT, scanBoxTop + scanLineInset, scanBoxLeft + scanLineInset)
    // The animator is only built here. renderMode starts it when scan is selected and cancels it
    // otherwise.
    scanLineAnimator = ObjectAnimator.ofFloat(scanLine, "translationY", 0f, scanLineTravel.toFloat()).apply {
      duration = 1400
      repeatCount = android.animation.ValueAnimator.INFINITE
      repeatMode = android.animation.ValueAnimator.REVERSE
      interpolator = LinearInterpolator()
    }

    val hint = textView("请将二维码或条形码放入框内", 14, android.graphics.Color.WHITE)
    layoutChild(scanOverlayView, hint, screenWidth, rpx(48), android.view.Gravity.TOP or android.view.Gravity.LEFT, scanBoxTop + scanBoxWidth + rpx(28), 0)
    scanOverlay = scanOverlayView
    root.addView(scanOverlayView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

    // 底部栏上方的渐变遮罩。
    val bottomMask = ImageView(activity)
    // A missing or undecodable asset leaves the ImageView empty. The mask is still laid out and
    // the error is only logged.
    try {
      val stream = activity.assets.open("camera-bottom-shade.png")
      val bitmap = BitmapFactory.decodeStream(stream)
      stream.close()
      if (bitmap != null) {
        bottomMask.setImageBitmap(bitmap)
      }
    } catch (error: Throwable) {
      console.error("加载相机底部渐变失败：", error)
    }
    bottomMask.scaleType = ImageView.ScaleType.FIT_XY
    val bottomMaskHeight = rpx(144)
    val bottomMaskParams = FrameLayout.LayoutParams(screenWidth, bottomMaskHeight, android.view.Gravity.TOP or android.view.Gravity.LEFT)
    // The mask's bottom edge sits on barTop, so it fades into the bar from above.
    bottomMaskParams.topMargin = Math.max(0, barTop - bottomMaskHeight)
    root.addView(bottomMask, bottomMaskParams)

    val bottomBar = FrameLayout(activity)
    bottomBar.setBackgroundColor(android.graphics.Color.rgb(33, 37, 51))
    root.addView(
      bottomBar,
      FrameLayout.LayoutParams(
        MATCH_PARENT,
        barHeight,
        android.view.Gravity.BOTTOM
      )
    )
    // Taps that reach the bar itself open the album. Thumbnails with a path set their own listener
    // below.
    bottomBar.setOnClickListener {
      openAlbum()
    }

    val albumLabel = textView("相册", 15, android.graphics.Color.WHITE)
    albumLabel.gravity = android.view.Gravity.CENTER_VERTICAL or android.view.Gravity.LEFT
    albumLabel.setPadding(rpx(32), 0, 0, 0)
    layoutChild(bottomBar, albumLabel, screenWidth, rpx(74), android.view.Gravity.TOP or android.view.Gravity.LEFT, 0, 0)

    val albumArrow = ImageView(activity)
    try {
      val stream = activity.assets.open("album-arrow-up.png")
      val bitmap = BitmapFactory.decodeStream(stream)
      stream.close()
      if (bitmap != null) {
        albumArrow.setImageBitmap(bitmap)
      }
    } catch (error: Throwable) {
      console.error("加载相册展开图标失败：", error)
    }
    albumArrow.scaleType = ImageView.ScaleType.FIT_CENTER
    layoutChild(bottomBar, albumArrow, rpx(32), rpx(32), android.view.Gravity.TOP or android.view.Gravity.LEFT, rpx(21), screenWidth - rpx(64))

    // Left offsets step by 178, which is a 168-wide thumbnail plus a 10 gap. There are always four
    // slots.
    val latestPhotoLefts = arrayOf(24, 202, 380, 558)
    val latestPhotos = options.albumPhotos ?: UTSArray<String>()
    for (index in 0..3) {
      // With fewer than four photos, the remaining slots get a null path, and no click listener is
      // set on them here.
      val photoPath = if (latestPhotos.length.toInt() > index) latestPhotos[index] else null
      val thumbnail = photoThumb(activity, photoPath)
      if (photoPath != null) {
        thumbnail.setOnClickListener {
          if (isClosed) {
            return@setOnClickListener
          }
          // close runs before the callback, so a second tap or any other exit path that follows is
          // ignored.
          close()
          options.onAlbumPhoto?.invoke(photoPath)
        }
      }
      layoutChild(bottomBar, thumbnail, rpx(168), rpx(168), android.view.Gravity.TOP or android.view.Gravity.LEFT, rpx(74), rpx(latestPhotoLefts[index]))
    }

    val shutterRoot = FrameLayout(activity)
    val shutterRing = View(activity)
    shutterRing.background = ovalShape().apply {
      setColor(android.graphics.Color.TRANSPARENT)
      setStroke(rpx(8), android.graphics.Color.WHITE)
    }
    shutterRoot.addView(shutterRing, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    val shutterDotSize = rpx(120)
    // This centres the dot in the ring: half of rpx(156) minus rpx(120) on each side.
    val shutterDotInset = Math.max(0, (shutterSize - shutterDotSize) / 2)
    val shutterDot = View(activity)
    shutterDot.background = ovalShape().apply { setColor(android.graphics.Color.rgb(255, 51, 78)) }
    layoutChild(shutterRoot, shutterDot, shutterDotSize, shutterDotSize, android.view.Gravity.TOP or android.view.Gravity.LEFT, shutterDotInset, shutterDotInset)
    shutterRoot.setOnClickListener { capturePhoto() }
    shutter = shutterRoot
    val shutterParams = FrameLayout.LayoutParams(shutterSize, shutterSize, android.view.Gravity.TOP or android.view.Gravity.LEFT)
    shutterParams.topMargin = shutterTop
    shutterParams.leftMargin = shutterLeft
    root.addView(shutterRoot, shutterParams)

    val tabBar = FrameLayout(activity)
    tabBar.setBackgroundColor(android.graphics.Color.TRANSPARENT)
    searchTab = textView("搜同款", 15, android.graphics.Color.WHITE).apply {
      setOnClickListener { setMode("search") }
    }
    scanTab = textView("扫码入库", 15, android.graphics.Color.WHITE).apply {
      setOnClickListener { setMode("scan") }
    }
    layoutChild(tabBar, searchTab!!, rpx(150), tabHeight, android.view.Gravity.TOP or android.view.Gravity.LEFT, 0, 0)
    layoutChild(tabBar, scanTab!!, rpx(150), tabHeight, android.view.Gravity.TOP or android.view.Gravity.LEFT, 0, rpx(150))
    modeUnderline = View(activity).apply {
      setBackgroundColor(android.graphics.Color.WHITE)
    }
    // The left offset of rpx(59) centres the 32-wide bar under the 150-wide first tab, since (150
    // - 32) / 2 = 59. renderMode shifts it by rpx(150) for the second tab.
    layoutChild(tabBar, modeUnderline!!, rpx(32), rpx(6), android.view.Gravity.BOTTOM or android.view.Gravity.LEFT, 0, rpx(59))
    val tabParams = FrameLayout.LayoutParams(tabWidth, tabHeight, android.view.Gravity.BOTTOM or android.view.Gravity.LEFT)
    // The tab strip's bottom sits rpx(8) above the bottom bar.
    tabParams.bottomMargin = barHeight + rpx(8)
    tabParams.leftMargin = tabLeft
    root.addView(tabBar, tabParams)
  }

  /**
   * start calls this without animation, and setMode calls it with animation. After close it
   * returns, leaving torn-down views alone.
   */
  private fun renderMode(animateIndicator: Boolean = false) {
    if (isClosed) {
      return
    }
    val searchSelected = mode == "search"
    val scanSelected = mode == "scan"
    searchTab?.setTextColor(android.graphics.Color.WHITE)
    scanTab?.setTextColor(android.graphics.Color.WHITE)
    searchTab?.setTypeface(null, if (searchSelected) Typeface.BOLD else Typeface.NORMAL)
    scanTab?.setTypeface(null, if (scanSelected) Typeface.BOLD else Typeface.NORMAL)
    // Cancelling a running slide lets the new one start from the current translationX, so quick
    // switches glide instead of jumping.
    modeUnderlineAnimator?.cancel()
    modeUnderlineAnimator = null
    val underline = modeUnderline
    // Any mode other than "scan" puts the underline under the first tab. A value that is neither
    // mode leaves both tabs at normal weight, hides the scan frame and shows the shutter.
    val targetTranslation = if (scanSelected) rpx(150).toFloat() else 0f
    if (underline != null) {
      if (animateIndicator) {
        modeUnderlineAnimator = ObjectAnimator.ofFloat(underline, "translationX", underline.translationX, targetTranslation).apply {
          duration = 180
          start()
        }
      } else {
        underline.translationX = targetTranslation
      }
    }
    // The scan frame and the shutter are never visible together: scan shows the frame, and every
    // other mode shows the shutter.
    scanOverlay?.visibility = if (scanSelected) View.VISIBLE else View.GONE
    shutter?.visibility = if (scanSelected) View.GONE else View.VISIBLE
    if (scanSelected) {
      scanLineAnimator?.start()
    } else {
      scanLineAnimator?.cancel()
    }
  }

  fun setMode(nextMode: String) {
    if (isClosed || nextMode == mode) {
      return
    }
    // Scan can always be selected. Search needs canUseSearch; otherwise the tap is ignored and
    // onModeChange is not called.
    if (nextMode == "search" && !options.canUseSearch) {
      return
    }
    mode = nextMode
    // Clearing the flag keeps a code locked before switching from blocking scanning after a return
    // to scan mode.
    isResolvingCode = false
    renderMode(true)
    options.onModeChange?.invoke(nextMode)
  }

  // ─── 拍照/相册/扫码 ───
  private fun capturePhoto() {
    if (isClosed || mode == "scan") {
      return
    }
    // The millisecond timestamp gives each capture its own name in the cache directory.
    val outputFile = File(activity.cacheDir, "mhm_similar_source_" + Date.now().toString(10) + ".jpg")
    val outputOptions = ImageCapture.OutputFileOptions.Builder(outputFile).build()
    // The shutter stays disabled until onPhotoSaved or onPhotoError re-enables it, which blocks
    // overlapping captures.
    shutter?.isEnabled = false
    // The main executor makes the capture callback run on the main thread.
    controller.takePicture(
      outputOptions,
      ContextCompat.getMainExecutor(activity),
      SimilarGoodsPhotoCallback(this, outputFile)
    )
  }

  fun onPhotoSaved(source: File) {
    shutter?.isEnabled = true
    if (isClosed) {
      // Once the session is closed, nothing will receive the photo, so the captured file is
      // deleted.
      source.delete()
      return
    }
    // The copy runs on the io dispatcher. The result is handed back on main, where the views are
    // closed and the callback runs unless the session closed meanwhile.
    UTSAndroid.getDispatcher("io").async({ _ ->
      val filePath = copyForUpload(source)
      UTSAndroid.getDispatcher("main").async({ _ ->
        // An album pick or stop during the copy has closed the session and given its result.
        if (isClosed) {
          return@async
        }
        // On a failed copy, the session stays open with the shutter already re-enabled, so the
        // user can shoot again.
        if (filePath == null) {
          options.onError?.invoke("拍照失败，请重试")
        } else {
          close()
          options.onPhoto?.invoke(filePath)
        }
      }, null)
    }, null)
  }

  fun onPhotoError(message: String) {
    shutter?.isEnabled = true
    // Errors after close are swallowed, since the session has already ended.
    if (!isClosed) {
      options.onError?.invoke(message)
    }
  }

  /**
   * Runs on analysisExecutor for each frame. Every path must close imageProxy, because CameraX
   * delivers no new frame until the current one is closed.
   */
  fun analyze(imageProxy: ImageProxy) {
    if (isClosed || mode != "scan" || isResolvingCode) {
      imageProxy.close()
      return
    }
    val mediaImage = imageProxy.image
    if (mediaImage == null) {
      imageProxy.close()
      return
    }
    // Passing the rotation lets the scanner read the frame upright, whatever the sensor
    // orientation.
    val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
    scanner.process(image)
      .addOnSuccessListener { resultCodes: List<Barcode> ->
        if (isClosed || mode != "scan" || isResolvingCode || resultCodes.size == 0) {
          return@addOnSuccessListener
        }
        // When several codes are in view, only the first result is used.
        val code = resultCodes[0]
        val value = code.rawValue
        if (value == null || value.length == 0) {
          return@addOnSuccessListener
        }
        // Locking here, before the post to main, stops later frames from dispatching a second
        // result.
        isResolvingCode = true
        // Only QR codes are reported as "QR". Data Matrix, PDF417 and every 1D format are reported
        // as "BARCODE".
        val codeType = if (code.format == Barcode.FORMAT_QR_CODE) "QR" else "BARCODE"
        UTSAndroid.getDispatcher("main").async({ _ ->
          if (isClosed) {
            return@async
          }
          close()
          options.onScan?.invoke(codeType, value)
        }, null)
      }
      .addOnCompleteListener {
        // The complete listener runs after both success and failure, so the frame is released
        // either way.
        imageProxy.close()
      }
  }

  private fun openAlbum() {
    if (isClosed) {
      return
    }
    close()
    options.onAlbum?.invoke()
  }

  /**
   * Saves the current state before changing it: the bar colour, only the two navigation-related
   * window flags, the light-navigation bit, and on Q and later the contrast setting.
   */
  private fun applyNavigationStyle() {
    val window = activity.window
    val decorView = window.decorView
    originalNavigationColor = window.getNavigationBarColor()
    originalNavigationFlags = window.attributes.flags and (WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION or WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    originalLightNavigation = decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      originalNavigationContrast = window.isNavigationBarContrastEnforced
    }
    navigationStyleSaved = true
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.setNavigationBarColor(android.graphics.Color.BLACK)
    // Clearing the light bit gives light navigation icons against the black bar.
    decorView.systemUiVisibility = decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.isNavigationBarContrastEnforced = false
    }
  }

  private fun restoreNavigationStyle() {
    if (!navigationStyleSaved) {
      return
    }
    val window = activity.window
    val decorView = window.decorView
    window.setNavigationBarColor(originalNavigationColor)
    // setFlags with this mask rewrites only those two bits back to their saved values and leaves
    // other window flags alone.
    window.setFlags(originalNavigationFlags, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION or WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    // The light bit is cleared first, then the saved bit is ORed back, so other visibility flags
    // are kept.
    decorView.systemUiVisibility = (decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()) or originalLightNavigation
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.isNavigationBarContrastEnforced = originalNavigationContrast
    }
    navigationStyleSaved = false
  }

  /**
   * Safe to call repeatedly, because only the first call does any work. isClosed is set before
   * releasing, so callbacks already in flight see the session as closed.
   */
  fun close() {
    if (isClosed) {
      return
    }
    isClosed = true
    // Each release step has its own try, so one failure does not skip the rest, and the view
    // removal below always runs.
    try {
      restoreNavigationStyle()
    } catch (error: Throwable) {
      console.error("恢复系统导航栏失败：", error)
    }
    try {
      modeUnderlineAnimator?.cancel()
      modeUnderlineAnimator = null
      scanLineAnimator?.cancel()
      scanLineAnimator = null
    } catch (error: Throwable) {
      console.error("释放扫码动画失败：", error)
    }
    try {
      // Detaching the analyzer stops new frames from reaching analyze. Frames already running see
      // isClosed and close their proxy.
      controller.clearImageAnalysisAnalyzer()
      controller.unbind()
    } catch (error: Throwable) {
      console.error("释放 CameraX 失败：", error)
    }
    try {
      scanner.close()
      // shutdown lets a running analysis task finish but accepts no new tasks.
      analysisExecutor.shutdown()
    } catch (error: Throwable) {
      console.error("释放扫码分析器失败：", error)
    }
    // The root has no parent when start failed before addContentView or never ran.
    val parent = root.parent as? ViewGroup
    if (parent != null) {
      parent.removeView(root)
    }
    // The global is cleared only while it still points at this session, so a newer session stored
    // there is kept.
    if (activeSession == this) {
      activeSession = null
    }
  }
}
