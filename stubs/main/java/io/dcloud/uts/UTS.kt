/*
 * Stand-in for the UTS runtime (io.dcloud.uts) that the uni-app host links compiled UTS plug-ins
 * against; no registry serves it. Only the members the plug-ins call, each doing its real work:
 * JS-like numbers, arrays, callbacks, console, and UTSAndroid's view of the host (its Activity,
 * the user's permission answers, and the io and main dispatchers).
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

open class UTSObject

open class UTSJSONObject : UTSObject()

/** A JS function handed to native code. */
abstract class UTSCallback {
	abstract operator fun invoke(vararg args: Any?): Any?
}

/** A JS array. */
open class UTSArray<E> : ArrayList<E>() {
	val length: Number
		get() = size

	fun push(vararg items: E): Number {
		addAll(items)
		return size
	}
}

fun <E> _uA(vararg items: E): UTSArray<E> {
	val array = UTSArray<E>()
	array.addAll(items)
	return array
}

/** Marks a field that JSON conversion requires. */
annotation class JsonNotNull

/** A JS number keeps integral values integral, as JS prints them. */
private fun jsNumber(value: Double): Number {
	return if (value == kotlin.math.floor(value) && kotlin.math.abs(value) <= Int.MAX_VALUE) value.toInt() else value
}

operator fun Number.compareTo(other: Number): Int = this.toDouble().compareTo(other.toDouble())

operator fun Number.times(other: Number): Number = jsNumber(this.toDouble() * other.toDouble())

operator fun Number.div(other: Number): Number = jsNumber(this.toDouble() / other.toDouble())

fun Number.toString(radix: Int): String {
	val value = this.toDouble()
	return if (value == kotlin.math.floor(value)) java.lang.Long.toString(value.toLong(), radix) else value.toString()
}

object Math {
	fun min(vararg values: Number): Number = jsNumber(values.minOf { it.toDouble() })

	fun max(vararg values: Number): Number = jsNumber(values.maxOf { it.toDouble() })

	/** JS rounding: halves go up. */
	fun round(value: Number): Number = jsNumber(kotlin.math.floor(value.toDouble() + 0.5))
}

open class Date {
	companion object {
		fun now(): Number = System.currentTimeMillis()
	}
}

object console {
	fun log(vararg args: Any?) {
		Log.i("console", args.joinToString(" "))
	}

	fun warn(vararg args: Any?) {
		Log.w("console", args.joinToString(" "))
	}

	fun error(vararg args: Any?) {
		Log.e("console", args.joinToString(" "))
	}
}

/** Runs tasks on the named thread: "main" is the UI thread, "io" a background pool. */
class UTSDispatcher(private val name: String) {
	fun async(action: (Any?) -> Unit, param: Any?) {
		if (name == "main") {
			Handler(Looper.getMainLooper()).post { action(param) }
		} else {
			io.execute { action(param) }
		}
	}

	companion object {
		private val io: ExecutorService = Executors.newCachedThreadPool()
	}
}

object UTSAndroid {
	/** The Activity that shows the uni-app page; the host sets it when the page starts. */
	@JvmStatic
	var hostActivity: Activity? = null

	fun getUniActivity(): Activity? = hostActivity

	fun getAppContext(): Context? = hostActivity?.applicationContext

	fun getDispatcher(name: String): UTSDispatcher = UTSDispatcher(name)

	/**
	 * Answers from what the user granted: all granted runs success with the list, otherwise fail
	 * runs with the permissions that were refused.
	 */
	fun requestSystemPermission(context: Activity, permissions: UTSArray<String>, success: (Boolean, UTSArray<String>) -> Unit, fail: (Boolean, UTSArray<String>) -> Unit) {
		val refused = UTSArray<String>()
		for (permission in permissions) {
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				refused.add(permission)
			}
		}
		if (refused.isEmpty()) {
			success(true, permissions)
		} else {
			fail(false, refused)
		}
	}
}
