/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit.vision.barcode). ML Kit is served, but its
 * detector is an Android-native library that cannot load on this JVM, so this replacement hands
 * the frame's luminance to ZXing (com.google.zxing:core) and answers through a real Task.
 */
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

private val FORMATS = mapOf(
	Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128,
	Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
	Barcode.FORMAT_CODE_93 to BarcodeFormat.CODE_93,
	Barcode.FORMAT_CODABAR to BarcodeFormat.CODABAR,
	Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX,
	Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
	Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8,
	Barcode.FORMAT_ITF to BarcodeFormat.ITF,
	Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE,
	Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
	Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E,
	Barcode.FORMAT_PDF417 to BarcodeFormat.PDF_417
)

class BarcodeScannerOptions private constructor(val formats: List<Int>) {
	class Builder {
		private var formats: List<Int> = FORMATS.keys.toList()

		fun setBarcodeFormats(vararg formats: Int): Builder {
			this.formats = formats.toList()
			return this
		}

		fun build(): BarcodeScannerOptions = BarcodeScannerOptions(formats)
	}
}

class BarcodeScanner internal constructor(options: BarcodeScannerOptions) : AutoCloseable {
	private val reader = MultiFormatReader()

	init {
		reader.setHints(mapOf(
			DecodeHintType.POSSIBLE_FORMATS to options.formats.mapNotNull { FORMATS[it] },
			DecodeHintType.TRY_HARDER to true
		))
	}

	/** Decodes the luminance plane of the frame; an empty list when it holds no code. */
	fun process(image: InputImage): Task<List<Barcode>> {
		val media = image.mediaImage
		val plane = media.planes[0]
		val buffer = plane.buffer.duplicate()
		val luminance = ByteArray(buffer.remaining())
		buffer.get(luminance)
		val source = PlanarYUVLuminanceSource(luminance, plane.rowStride, media.height, 0, 0, media.width, media.height, false)
		val found = try {
			val result = synchronized(reader) { reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))) }
			val format = FORMATS.entries.first { it.value == result.barcodeFormat }.key
			listOf(Barcode(result.text, format))
		} catch (e: NotFoundException) {
			emptyList()
		}
		return Tasks.forResult(found)
	}

	override fun close() {
		reader.reset()
	}
}

object BarcodeScanning {
	@JvmStatic
	fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}
