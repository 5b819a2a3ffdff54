/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common). ML Kit is served, but its
 * detector is an Android-native library that cannot load on this JVM; see BarcodeScanning.kt.
 */
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image, val rotationDegrees: Int) {
	companion object {
		@JvmStatic
		fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage = InputImage(image, rotationDegrees)
	}
}
