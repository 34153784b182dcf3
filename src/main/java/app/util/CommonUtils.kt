/*
 * General helpers for JSON conversion, multipart form parts, numeric ranges and clamping,
 * case-insensitive character comparison, camera rotation maths and executor wrapping. Each
 * function stands alone and keeps no shared state.
 */
package app.util

import app.state.ApplyInsetsListener

import app.callbacks.Logger

import app.http.FormPart
import app.http.HttpBody
import app.http.HttpHeaders
import app.http.MultipartForm
import app.httputil.HttpUtils

import app.async.ListeningDecorator
import app.async.ListeningExecutor
import app.async.ScheduledListeningDecorator

import app.json.JsonConverter
import app.json.JsonSerializer

import app.biz.BizLogger

import app.ranges.IntSpan
import app.ranges.SteppedIntSpan
import app.reflection.SuppressedAccess
import app.version.ApiLevel

import java.lang.reflect.Type
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

/**
 * Puts a's raw bits in the high 32 bits and b's in the low 32; the mask stops a negative b, e.g.
 * -1.0f, from sign-extending over a's half.
 */
fun packFloatPair(a: Float, b: Float): Long = (java.lang.Float.floatToRawIntBits(a).toLong() shl 32) or (java.lang.Float.floatToRawIntBits(b).toLong() and 0xFFFFFFFFL)

/**
 * Null or empty input gives null; text wrapped in [ ] or { } after trimming gets its own parse
 * step before conversion, and anything else is converted as the trimmed string.
 */
fun parseJson(json: String?, type: Type): Any? {
    JsonConverter.converters
    if (json.isNullOrEmpty()) {
        return null
    } else {
        // Trims every character up to and including the space, so control characters at the ends
        // are removed as well.
        val trim = json.trim { it <= ' ' }
        return if (trim.startsWith("[") && trim.endsWith("]")) {
            JsonConverter.convert(org.json.alipay.a(trim), type)
        } else if (trim.startsWith("{") && trim.endsWith("}")) {
            JsonConverter.convert(org.json.alipay.b_2(trim), type)
        } else {
            JsonConverter.convert(trim, type)
        }
    }
}

fun toJsonString(value: Any?): String? {
    if (value == null) {
        JsonSerializer.serializers
        return null
    } else {
        val json = JsonSerializer.serialize(value)
        // Simple types are rendered from their toString form; collections and maps are rendered
        // through their own JSON structures; any other serialized type throws
        // IllegalArgumentException.
        if (BizLogger.isSimpleType(json.javaClass)) {
            return org.json.alipay.b_2.d(json.toString())
        } else {
            if (Collection::class.java.isAssignableFrom(json.javaClass)) {
                return org.json.alipay.a(json as List<*>).toString()
            }
            if (Map::class.java.isAssignableFrom(json.javaClass)) {
                return org.json.alipay.b_2(json as Map<*, *>).toString()
            }
        }
        throw IllegalArgumentException("Unsupported Class : ${json.javaClass}")
    }
}

/**
 * Writes the int big-endian, most significant byte first: 258 gives [0, 0, 1, 2].
 */
fun intToBytes(value: Int): ByteArray {
    val buf = ByteArray(4)
    buf[3] = (value  % 256).toByte()
    buf[2] = ((value shr 8) % 256).toByte()
    buf[1] = ((value shr 16) % 256).toByte()
    buf[0] = ((value shr 24) % 256).toByte()
    return buf
}

fun addSuppressedSafely(e: Throwable, exception: Throwable) {
    // Java's addSuppressed throws when an exception is asked to suppress itself, so that case is
    // skipped.
    if (e !== exception) {
        val api = ApiLevel.value
        // Below level 19 the method is called reflectively and silently skipped when not found; an
        // unknown level takes the direct call.
        if (api != null && api < 19) {
            val method = SuppressedAccess.addSuppressedMethod
            method?.invoke(e, exception)
        } else {
            e.addSuppressed(exception)
        }
    }
}

/**
 * Radixes 2 to 36 are accepted; anything else throws IllegalArgumentException.
 */
fun checkRadix(radix: Int) {
    require(radix in 2..36) { "radix $radix was not in valid range ${IntSpan(2, 36, 1)}" }
}

fun clampDouble(value: Double, min: Double, max: Double): Double {
    // Written as !(min > max) so NaN bounds pass the check; a NaN value fails both comparisons and
    // is returned unchanged.
    require(!(min > max)) { "Cannot coerce value to an empty range: maximum $max is less than minimum $min." }
    return if (value < min) min else if (value > max) max else value
}

/**
 * Example: clampInt(15, 0, 10) returns 10 and clampInt(-3, 0, 10) returns 0.
 */
fun clampInt(value: Int, min: Int, max: Int): Int {
    require(min <= max) { "Cannot coerce value to an empty range: maximum $max is less than minimum $min." }
    return if (value < min) min else if (value > max) max else value
}

/**
 * Builds a part whose disposition names the field "file" and, when filename is non-null, adds a
 * quoted filename.
 */
fun createFormDataPart(filename: String?, body: HttpBody): FormPart {
    val builder = StringBuilder()
    builder.append("form-data; name=")
    MultipartForm.defaultType
    HeaderQuoting.appendQuoted("file", builder)
    if (filename != null) {
        builder.append("; filename=")
        HeaderQuoting.appendQuoted(filename, builder)
    }
    val disposition = builder.toString()
    val namesAndValues = ArrayList<String>(20)
    // header name must be printable ASCII without spaces
    for (i in 0..18) {
        val charAt = "Content-Disposition"[i]
        // Only printable ASCII from '!' to '~' is allowed in a header name; anything else throws
        // with the character and its index.
        if ('!' > charAt || charAt >= '\u007f') {
            val message = HttpUtils.format("Unexpected char %#04x at %d in header name: %s", charAt.code, i,
                    "Content-Disposition")
            throw IllegalArgumentException(message)
        }
    }
    namesAndValues.add("Content-Disposition")
    namesAndValues.add(ApplyInsetsListener.trim(disposition).toString())
    val headers = HttpHeaders(namesAndValues.toTypedArray())
    if (headers.get("Content-Type") != null) {
        throw IllegalArgumentException("Unexpected header: Content-Type")
    }
    if (headers.get("Content-Length") != null) {
        throw IllegalArgumentException("Unexpected header: Content-Length")
    }
    return FormPart(headers, body)
}

fun charsEqual(c1: Char, c2: Char, ignoreCase: Boolean): Boolean {
    if (c1 == c2) {
        return true
    } else if (!ignoreCase) {
        return false
    } else {
        val upperCase1 = Character.toUpperCase(c1)
        val upperCase2 = Character.toUpperCase(c2)
        return upperCase1 == upperCase2
                ||  Character.toLowerCase(upperCase1) == Character.toLowerCase(upperCase2)
    }
}

/**
 * Opposite-facing subtracts and same-facing adds: source 90, dest 270 gives 180 opposite-facing
 * and 0 same-facing. The +360 keeps the difference non-negative when both inputs are in 0..359.
 */
fun getRelativeImageRotation(destRotationDegrees: Int, sourceRotationDegrees: Int, isOppositeFacing: Boolean): Int {
    var rotationDegrees = if (isOppositeFacing) {
        (sourceRotationDegrees - destRotationDegrees + 360) % 360
    } else {
        (sourceRotationDegrees + destRotationDegrees) % 360
    }
    if (Logger.isLoggable(2, "CameraOrientationUtil")) {
        val msg = "getRelativeImageRotation: destRotationDegrees=$destRotationDegrees, sourceRotationDegrees=$sourceRotationDegrees, isOppositeFacing=$isOppositeFacing, result=$rotationDegrees"
        Logger.isLoggable(3, "CameraOrientationUtil")
    }
    return rotationDegrees
}

/**
 * Also counts characters such as the no-break space, which Character.isWhitespace rejects but
 * isSpaceChar accepts.
 */
fun isWhitespaceOrSpace(it: Char) = Character.isWhitespace(it) || Character.isSpaceChar(it)

/**
 * Already-listening executors are returned as they are; scheduled executors get the scheduled
 * decorator so scheduling stays available.
 */
fun ExecutorService.toListeningExecutorService(): ListeningExecutor = when (this) {
    is ListeningExecutor -> this
    is ScheduledExecutorService -> ScheduledListeningDecorator(this)
    else -> ListeningDecorator(this)
}

infix fun IntSpan.withStep(step: Int): SteppedIntSpan {
    require(step > 0) { "Step must be positive, was: $step." }
    val first = this.first
    val last = this.last
    // The new step keeps the original span's direction: a descending span with withStep(2) gets
    // step -2.
    val stepSign = if (this.step > 0) step else -step
    return SteppedIntSpan(first, last, stepSign)
}

/**
 * Maps rotation codes 0 to 3 to degrees in quarter turns; any other code throws.
 */
fun surfaceRotationToDegrees(rotation: Int): Int = when (rotation) {
    0 -> 0
    1 -> 90
    2 -> 180
    3 -> 270
    else -> throw IllegalArgumentException("Unsupported surface rotation: $rotation")
}

infix fun Int.until(end: Int): IntSpan {
    // end - 1 would overflow to Int.MAX_VALUE here, so the empty span is returned instead;
    // otherwise 0 until 3 gives the span 0..2.
    if (end <= Integer.MIN_VALUE) return IntSpan.EMPTY
    return IntSpan(this, end - 1, 1)
}
