/*
 * Hands every camera analysis frame to the owning session's analyze method and keeps no other
 * state.
 */
package uts.sdk.modules.mhmSmartCamera

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

internal open class SimilarGoodsBarcodeAnalyzer : ImageAnalysis.Analyzer {
	private var session: SimilarGoodsCameraSession;
	
	open override fun analyze(image: ImageProxy): Unit {
		this.session.analyze(image)
	}
	
	constructor(session: SimilarGoodsCameraSession) {
		this.session = session
	}

}
