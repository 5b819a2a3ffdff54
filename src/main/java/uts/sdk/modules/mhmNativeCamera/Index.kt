/*
 * Exposes the Android camera entry points, and each one returns at once without opening a camera.
 * Start, capture and image scan report unsupportedError through fail, resume reports success, and
 * mode, recent photos, suspend and stop do nothing. Each ByJs function copies a JSON options
 * object into the typed options class, wrapping its UTSCallback fields in lambdas, then calls the
 * matching typed entry point. No state is kept between calls, so they may come in any order.
 */
package uts.sdk.modules.mhmNativeCamera

import io.dcloud.uts.UTSCallback

/**
 * uni-app 同层渲染原生相机 Android 占位实现
 * 当前 Android 端继续沿用原生 LivePusher，暂不提供独立相机扩展能力。
 */

public val unsupportedError: NativeCameraError = NativeCameraError(
	"UNSUPPORTED_PLATFORM",
	"Android 继续使用现有 LivePusher 相机"
)

/**
 * Only fail is called, so success, barcode and action never fire; if fail is null the call has no
 * visible effect.
 */
public fun startNativeCamera(options: StartNativeCameraOptions) {
	options.fail?.invoke(unsupportedError)
}

public val setNativeCameraMode: (options: SetNativeCameraModeOptions) -> Unit = { options ->
	// Android 端暂无扩展侧模式同步，保留占位即可。
}

public val setNativeCameraRecentPhotos: (options: SetNativeCameraRecentPhotosOptions) -> Unit = { options ->
	// Android 当前未基于扩展渲染最近照片，保留占位即可。
}

public val captureNativePhoto: (options: CaptureNativePhotoOptions) -> Unit = { options ->
	options.fail?.invoke(unsupportedError)
}

public val suspendNativeCamera: () -> Unit = {
	// Android 当前未改造独立暂停逻辑，保留占位即可。
}

/**
 * Reports success although nothing is resumed, and fail is never called here.
 */
public val resumeNativeCamera: (options: ResumeNativeCameraOptions) -> Unit = { options ->
	options.success?.invoke()
}

public val stopNativeCamera: () -> Unit = {
	// Android 当前未改造独立停止逻辑，保留占位即可。
}

public fun scanNativeImage(options: ScanNativeImageOptions) {
	options.fail?.invoke(unsupportedError)
}

public fun startNativeCameraByJs(options: StartNativeCameraOptionsJSONObject) {
	startNativeCamera(StartNativeCameraOptions(
		mode = options.mode,
		previewFrame = options.previewFrame,
		scanFrame = options.scanFrame,
		recentPhotos = options.recentPhotos,
		canSearch = options.canSearch,
		success = {
			options.success?.invoke()
		},
		barcode = { result ->
			options.barcode?.invoke(result)
		},
		action = { result ->
			options.action?.invoke(result)
		},
		fail = { err ->
			options.fail?.invoke(err)
		}
	))
}

/**
 * Reading the lateinit mode or scanFrame throws if the JS object left them unset, before the no-op
 * runs.
 */
public fun setNativeCameraModeByJs(options: SetNativeCameraModeOptionsJSONObject) {
	setNativeCameraMode(SetNativeCameraModeOptions(
		mode = options.mode,
		scanFrame = options.scanFrame
	))
}

public fun setNativeCameraRecentPhotosByJs(options: SetNativeCameraRecentPhotosOptionsJSONObject) {
	setNativeCameraRecentPhotos(SetNativeCameraRecentPhotosOptions(
		recentPhotos = options.recentPhotos
	))
}

public fun captureNativePhotoByJs(options: CaptureNativePhotoOptionsJSONObject) {
	captureNativePhoto(CaptureNativePhotoOptions(
		success = { result ->
			options.success?.invoke(result)
		},
		fail = { err ->
			options.fail?.invoke(err)
		}
	))
}

/**
 * filePath is read first, so an unset path throws before fail can report unsupportedError.
 */
public fun scanNativeImageByJs(options: ScanNativeImageOptionsJSONObject) {
	scanNativeImage(ScanNativeImageOptions(
		filePath = options.filePath,
		success = { result ->
			options.success?.invoke(result)
		},
		fail = { err ->
			options.fail?.invoke(err)
		}
	))
}

public fun suspendNativeCameraByJs() {
	suspendNativeCamera()
}

public fun resumeNativeCameraByJs(options: ResumeNativeCameraOptionsJSONObject) {
	resumeNativeCamera(ResumeNativeCameraOptions(
		success = {
			options.success?.invoke()
		},
		fail = { err ->
			options.fail?.invoke(err)
		}
	))
}

public fun stopNativeCameraByJs() {
	stopNativeCamera()
}
