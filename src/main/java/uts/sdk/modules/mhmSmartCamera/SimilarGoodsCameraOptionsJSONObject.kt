/*
 * Holds the camera options as they arrive from script, with each callback stored as a UTSCallback;
 * startSimilarGoodsCameraByJs copies every field into SimilarGoodsCameraOptions. mode is lateinit,
 * so reading it before it is set throws.
 */
package uts.sdk.modules.mhmSmartCamera

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class SimilarGoodsCameraOptionsJSONObject : UTSJSONObject {
	lateinit open var mode: String
	open var canUseSearch: Boolean = false
	open var albumPhotos: UTSArray<String>? = null
	open var onModeChange: UTSCallback? = null
	open var onPhoto: UTSCallback? = null
	open var onScan: UTSCallback? = null
	open var onAlbum: UTSCallback? = null
	open var onAlbumPhoto: UTSCallback? = null
	open var onReady: UTSCallback? = null
	open var onError: UTSCallback? = null
	
	constructor()
}
