/*
 * Holds the typed options for a camera session: the starting mode, a search flag, optional album
 * photo paths and optional callbacks for mode changes, photos, scans, album actions, readiness and
 * errors. The constructor only copies each argument into its field. startSimilarGoodsCamera
 * reports its own failures through onError. The script wrapper fills every callback with a
 * non-null lambda.
 */
package uts.sdk.modules.mhmSmartCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class SimilarGoodsCameraOptions : UTSObject {
	@JsonNotNull
	open var mode: String;
	@JsonNotNull
	open var canUseSearch: Boolean = false;
	open var albumPhotos: UTSArray<String>? = null;
	open var onModeChange: ((value: String) -> Unit)? = null;
	open var onPhoto: ((value: String) -> Unit)? = null;
	/**
	 * The script wrapper passes these two strings on as the scan type and the scanned value.
	 */
	open var onScan: ((value: String, value2: String) -> Unit)? = null;
	open var onAlbum: (() -> Unit)? = null;
	open var onAlbumPhoto: ((value: String) -> Unit)? = null;
	open var onReady: (() -> Unit)? = null;
	open var onError: ((value: String) -> Unit)? = null;
	
	constructor(mode: String, canUseSearch: Boolean = false, albumPhotos: UTSArray<String>? = null, onModeChange: ((value: String) -> Unit)? = null, onPhoto: ((value: String) -> Unit)? = null, onScan: ((value: String, value2: String) -> Unit)? = null, onAlbum: (() -> Unit)? = null, onAlbumPhoto: ((value: String) -> Unit)? = null, onReady: (() -> Unit)? = null, onError: ((value: String) -> Unit)? = null) : super() {
		this.mode = mode
		this.canUseSearch = canUseSearch
		this.albumPhotos = albumPhotos
		this.onModeChange = onModeChange
		this.onPhoto = onPhoto
		this.onScan = onScan
		this.onAlbum = onAlbum
		this.onAlbumPhoto = onAlbumPhoto
		this.onReady = onReady
		this.onError = onError
	}

}
