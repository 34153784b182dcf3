/*
 * Keeps process-wide state and static helpers on a companion object: a time-limited cache of the
 * user profile and member details, a lazily built logger, and unrelated utilities for an int
 * max-heap, suppressed-exception tagging, progression alignment and host canonicalization.
 * fetchUserProfile and fetchMemberInfo answer from the cached fields while their timestamps are at
 * most an hour old, and otherwise go through the Retrofit client. fetchUserProfile also clears the
 * cache and opens the login screen when no usable token is stored. logError calls initLogger
 * itself before using logConfig. toCanonicalHost hands colon-bearing input to parseIpv6 and
 * rebuilds the text form from the returned bytes.
 */
package app.session

import share.ShareResponseRunnable
import logging.LogConfig

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.widget.Toast

import androidx.appcompat.widget.FitWindowsViewGroup.OnFitSystemWindowsListener as x0_2
import androidx.collection.MutableIntList

import okhttp3.internal.parseHexDigit
import com.lanreto.ralvovel.TennisApp
import com.lanreto.ralvovel.api.RetrofitClient
import com.lanreto.ralvovel.api.ServerApi
import com.lanreto.ralvovel.api.resp.MemberResp
import com.lanreto.ralvovel.api.resp.UserProfileResp
import com.lanreto.ralvovel.utils.Logger
import com.lanreto.ralvovel.view.LoginActivity

import okio.Buffer as WriteBuffer
import collect.ArrayViews
import collect.EmptyItems
import errors.ThrowableUtils
import function.Provider
import network.ApiCallback
import platform.SdkVersion
import reflect.ThrowableReflection
import reporting.Reporter
import trace.TraceData
import trace.TraceEntry
import trace.TraceException

import java.io.PrintWriter
import java.io.StringWriter
import java.lang.reflect.Method
import java.net.IDN
import java.net.InetAddress
import java.util.Arrays
import java.util.Locale
import java.util.function.Consumer

/**
 * Abstract base implementing the imported window listener; subclasses supply onRectChanged, while
 * every other member lives in the companion and needs no instance.
 */
abstract class UserCache : x0_2 {
    abstract fun onRectChanged(rect: Rect)

    companion object {

        // Last stored profile; fetchUserProfile treats it as fresh while now minus cachedUserTime
        // is at most an hour, and sets it back to null when the session is not valid.
        @JvmField
        var cachedUser: UserProfileResp? = null
        // Milliseconds from System.currentTimeMillis when cachedUser was stored; at zero any
        // cached value counts as stale.
        @JvmField
        var cachedUserTime: Long = 0
        // Paired with cachedMember for the same one-hour window; fetchUserProfile does not reset
        // it, but a null cachedMember already forces a refetch.
        @JvmField
        var cachedMemberTime: Long = 0
        @JvmField
        var cachedMember: MemberResp? = null
        // Read only by the initLogger call that builds logConfig, so changing it later does not
        // change the configured level.
        @JvmField
        var debugMode: Boolean = false
        // Stays null until initLogger runs; logError depends on that call having set it.
        @JvmField
        var logConfig: LogConfig? = null

        // ---- Logging ----

        @JvmStatic
        fun initLogger() {
            // The configuration is built once; later calls see the non-null field and return, so
            // every logError call shares one LogConfig.
            if (logConfig == null) {
                val debug = debugMode
                val config = LogConfig(0)
                config.tag = "OkHttpFinal"
                val settings = ShareResponseRunnable(0)
                settings.count = 2
                settings.level = 1
                config.settings = settings
                // Debug mode picks level 1, otherwise 2; these writes overwrite the count and
                // level set just above, so the settings end with count 3 and the chosen level.
                val level = if (debug) 1 else 2
                settings.count = 3
                settings.level = level
                logConfig = config
            }
        }

        @JvmStatic
        fun dumpStackTrace(e: Throwable) {
            // Any failure while printing is swallowed, so calling this never throws.
            try {
                // Renders the stack trace; the text is not used
                val writer = StringWriter()
                e.printStackTrace(PrintWriter(writer))
                writer.toString()
            } catch (t: Throwable) {
            }
        }

        @JvmStatic
        fun logError(e: Exception) {
            // Must run before the dereference below, otherwise the first logError call would fail
            // on a null logConfig.
            initLogger()
            val config = logConfig!!
            val args = emptyArray<Any>()
            val message: String? = e.toString()
            // Severity 6 with no format arguments; the fallback text is used only if toString
            // yields null.
            config.log(6, message ?: "No message/exception is set", args)
        }

        @JvmStatic
        fun flushLogs(msg: String, extra: String) {
            Reporter.getInstance().flush()
        }

        // ---- User / Member cache ----

        @JvmStatic
        fun getCachedUser(): UserProfileResp = cachedUser ?: UserProfileResp()

        // Delivers a profile in one of three ways: synchronously from a cache at most an hour old,
        // later through ApiCallback when a stored token has not expired, or synchronously with
        // null after clearing the cache and, if activity is alive, opening LoginActivity and
        // finishing activity.
        @JvmStatic
        fun fetchUserProfile(callback: Consumer<UserProfileResp?>, activity: Activity?) {
            // Return cached if within 1 hour
            if (cachedUser != null && System.currentTimeMillis() - cachedUserTime <= 3600000) {
                // If cachedUser became null between the check and this read, let does nothing and
                // control falls through to the token path.
                cachedUser?.let { callback.accept(it); return }
            }

            // Check if token exists and is valid for API call
            val token = (AppHelper.getInstance().target as SharedPreferences)
                .getString("tennis_token_release", null)
            // A token is usable only when its stored expiry lies strictly in the future; a missing
            // expiry defaults to 0 and always fails.
            if (token != null && System.currentTimeMillis() < (AppHelper.getInstance()
                    .target as SharedPreferences).getLong("tennis_expire_time_release", 0)
            ) {
                val call = RetrofitClient.getClient().create(ServerApi::class.java).getUser()
                // Returns at once; the result reaches callback only when ApiCallback handles the
                // response.
                call.enqueue(ApiCallback(12, callback, activity))
                return
            }

            // No token or expired, handle login
            if (token != null) {
                // Only an existing but expired token shows the toast and clears tokens; with no
                // token at all the code goes straight to clearing the cache.
                Logger.i("UserCache", "No token or token expired")
                android.widget.Toast.makeText(
                    TennisApp.applicationContext,
                    "登录失效，请重新登录",
                    0
                ).show()
                AppHelper.getInstance().clearTokens()
            }

            // Clear cache, navigate to login
            cachedUser = null
            cachedMember = null
            cachedUserTime = 0
            // A null or finishing activity skips navigation, but callback still receives null
            // below.
            if (activity != null && !activity.isFinishing) {
                val intent = Intent(activity, LoginActivity::class.java)
                intent.setFlags(268468224)
                activity.startActivity(intent)
                activity.finish()
            }
            callback.accept(null)
        }

        // Answers from the cache only when TennisApp.refreshMemberInfo is false and the cached
        // member is at most an hour old; otherwise getMemberDetail is enqueued and callback runs
        // when AppHelper handles the response.
        @JvmStatic
        fun fetchMemberInfo(callback: Consumer<MemberResp?>) {
            // Return cached if valid and refresh flag not set
            if (!TennisApp.refreshMemberInfo && cachedMember != null && System.currentTimeMillis() - cachedMemberTime <= 3600000) {
                callback.accept(cachedMember)
                return
            }
            // The lock covers only creating and enqueueing the request, not its completion, so two
            // calls can both reach the network.
            synchronized(UserCache::class.java) {
                RetrofitClient.getClient().create(ServerApi::class.java).getMemberDetail().enqueue(
                    AppHelper(callback, 25)
                )
            }
        }

        // ---- Int max-heap helpers ----

        /** Pushes [value] onto the max-heap in [heap] unless it already sits at either end. */
        @JvmStatic
        fun heapPush(heap: MutableIntList, value: Int) {
            // The duplicate check covers only the first and last elements; an equal value
            // elsewhere is still added, and an empty heap always accepts the value.
            if (heap.size != 0 && (heap[0] == value || heap[heap.size - 1] == value)) {
                return
            }
            var index = heap.size
            heap.add(value)
            // Sift-up example: heap [9, 5, 7] with value 8 starts at index 3, parent ((3 + 1) ushr
            // 1) - 1 = 1 holds 5, so 5 moves to index 3; the next parent 0 holds 9, 8 <= 9 stops,
            // and 8 lands at index 1, giving [9, 8, 7, 5].
            while (index > 0) {
                val parent = ((index + 1) ushr 1) - 1
                val parentValue = heap[parent]
                if (value <= parentValue) {
                    break
                }
                heap[index] = parentValue
                index = parent
            }
            heap[index] = value
        }

        /** Removes every copy of the top value from the max-heap in [heap] and returns it. */
        @JvmStatic
        fun heapPop(heap: MutableIntList): Int {
            // Reads index 0 directly, so the heap must be non-empty.
            val top = heap[0]
            // Repeats the pop while the new root still equals top, so duplicates of the maximum
            // that heapPush let through are removed together; each pass moves the last element to
            // the root, shrinks the list and sifts that element down.
            while (heap.size != 0 && heap[0] == top) {
                heap[0] = heap.last()
                heap.removeAt(heap.size - 1)
                val size = heap.size
                val half = size ushr 1
                var index = 0
                // Only indices below size / 2 have a left child; for index i the children are 2i +
                // 1 and 2i + 2. Example: popping [9, 8, 7, 5] leaves [5, 8, 7]; 8 is the larger
                // child and beats 5, giving [8, 5, 7].
                while (index < half) {
                    val current = heap[index]
                    val right = (index + 1) * 2
                    val left = right - 1
                    val leftValue = heap[left]
                    if (right < size) {
                        val rightValue = heap[right]
                        // The right child wins only when strictly greater; on a tie the left
                        // branch below is taken.
                        if (rightValue > leftValue) {
                            if (rightValue > current) {
                                heap[index] = rightValue
                                heap[right] = current
                                index = right
                                continue
                            }
                            break
                        }
                    }
                    if (leftValue <= current) {
                        break
                    }
                    heap[index] = leftValue
                    heap[left] = current
                    index = left
                }
            }
            return top
        }

        // ---- Suppressed exception helpers ----

        @JvmStatic
        fun attachTraceIfAbsent(t: Throwable, provider: Provider): Boolean {
            val sdkVersion = SdkVersion.value
            val suppressed: List<*> = if (sdkVersion != null && sdkVersion < 19) {
                // Below API 19 the suppressed exceptions are read reflectively
                val method: Method? = ThrowableReflection.getSuppressedMethod
                // Without the reflective method, or when it returns null, the list is
                // EmptyItems.instance; a null SdkVersion.value skips this branch and reads
                // t.suppressed directly.
                if (method != null) {
                    val invoked = method.invoke(t)
                    if (invoked != null) ArrayViews.asList(invoked as Array<Throwable>) else EmptyItems.instance
                } else {
                    EmptyItems.instance
                }
            } else {
                // Throwable.getSuppressed() returns Throwable[]
                ArrayViews.asList(t.suppressed)
            }

            // Check if any suppressed is already a TraceException
            for (i in suppressed.indices) {
                // A second call on the same throwable therefore returns false without invoking
                // provider.
                if (suppressed[i] is TraceException) {
                    return false
                }
            }

            var attached = false
            val error: Throwable? = try {
                val data = provider.invoke() as TraceData?
                if (data != null) {
                    // Filtered data needs at least one entry with a non-null source; unfiltered
                    // data needs only a non-empty entry list.
                    if (data.filtered) {
                        val entries = data.entries as List<*>
                        for (i in 0 until entries.size) {
                            if ((entries[i] as TraceEntry).source != null) {
                                attached = true
                                break
                            }
                        }
                    } else if (!(data.entries as Collection<*>).isEmpty()) {
                        attached = true
                    }
                }
                if (attached) TraceException(data!!) else null
            } catch (e: Throwable) {
                e
            }
            if (error != null) {
                ThrowableUtils.addSuppressed(t, error)
            }
            return attached
        }

        // ---- Equality ----

        @JvmStatic
        fun equalsNullSafe(obj: Any?, other: Any?): Boolean {
            // Reference equality comes first, so two nulls are equal; a null obj against a
            // non-null other is false without calling equals.
            return obj === other || (obj != null && obj.equals(other))
        }

        // Returns the last value reached by stepping from start toward end. For step 3 and range 0
        // to 10, the remainders are 0 and 1, diff is 1, and the result is 9. An empty range
        // returns end unchanged; a zero step throws.
        @JvmStatic
        fun alignToStep(start: Int, end: Int, step: Int): Int {
            if (step > 0) {
                if (start < end) {
                    val endMod = end % step
                    // Remainders are shifted into 0 until step because Kotlin's % keeps the
                    // dividend's sign; -1 % 3 is -1, corrected here to 2.
                    val endRem = if (endMod < 0) endMod + step else endMod
                    val startMod = start % step
                    val diff = (endRem - (if (startMod < 0) startMod + step else startMod)) % step
                    return end - (if (diff < 0) diff + step else diff)
                }
            } else {
                if (step < 0) {
                    if (start > end) {
                        // Mirrors the positive case with start and end swapped: (10, 0, -3) gives
                        // start remainder 1, end remainder 0, diff 1, result 0 + 1 = 1, the last
                        // of 10, 7, 4, 1.
                        val absStep = -step
                        val startMod = start % absStep
                        val startRem = if (startMod < 0) startMod + absStep else startMod
                        val endMod = end % absStep
                        val diff = (startRem - (if (endMod < 0) endMod + absStep else endMod)) % absStep
                        return (if (diff < 0) diff + absStep else diff) + end
                    }
                } else {
                    throw IllegalArgumentException("Step is zero.")
                }
            }
            return end
        }

        // Returns a lowercase ASCII host name, a compressed text form for an IPv6 literal, or
        // null. Any colon routes to the address path; otherwise the name goes through IDN.toASCII
        // and is rejected if empty or holding control, non-ASCII or listed characters.
        @JvmStatic
        fun toCanonicalHost(host: String): String? {
            if (host.contains(":")) {
                // Brackets are stripped by passing inner bounds; a null parse makes the whole
                // method return null.
                val address = if (host.startsWith("[") && host.endsWith("]")) {
                    parseIpv6(1, host.length - 1, host)
                } else {
                    parseIpv6(0, host.length, host)
                } ?: return null
                val bytes = address.address
                if (bytes.size == 16) {
                    // Find the longest run of zero groups (at least two groups) to compress
                    var longestRunOffset = -1
                    var longestRunLength = 0
                    var groupStart = 0
                    while (groupStart < bytes.size) {
                        var runEnd = groupStart
                        while (runEnd < 16 && bytes[runEnd].toInt() == 0 && bytes[runEnd + 1].toInt() == 0) {
                            runEnd += 2
                        }
                        val runLength = runEnd - groupStart
                        if (runLength > longestRunLength && runLength >= 4) {
                            longestRunOffset = groupStart
                            longestRunLength = runLength
                        }
                        groupStart = runEnd + 2
                    }
                    val writeBuffer = WriteBuffer()
                    var offset = 0
                    // At the run start one byte 58 is written and the run skipped; a run reaching
                    // offset 16 gets a second one. Every other group after the first is preceded
                    // by byte 58 and written as hex without leading zeros.
                    while (offset < bytes.size) {
                        if (offset == longestRunOffset) {
                            writeBuffer.writeByte(58)
                            offset += longestRunLength
                            if (offset == 16) {
                                writeBuffer.writeByte(58)
                            }
                        } else {
                            if (offset > 0) {
                                writeBuffer.writeByte(58)
                            }
                            val b = bytes[offset]
                            writeBuffer.writeHexadecimalUnsignedLong(((b.toInt() and 255 shl 8) or (bytes[offset + 1].toInt() and 255)).toLong())
                            offset += 2
                        }
                    }
                    return writeBuffer.readUtf8()
                }
                // InetAddress.getByAddress turns an IPv4-mapped 16-byte buffer into a 4-byte
                // address, which hostAddress prints in dotted form; any other length throws
                // AssertionError.
                if (bytes.size != 4) {
                    throw AssertionError("Invalid IPv6 address: '$host'")
                }
                return address.hostAddress
            }
            return try {
                val encode = IDN.toASCII(host)
                val locale = Locale.US
                val asciiResult = encode.lowercase(locale)
                // Input that encodes to nothing is rejected; IDN.toASCII failures arrive as
                // IllegalArgumentException and also yield null.
                if (asciiResult.isEmpty()) {
                    return null
                }
                for (index in asciiResult.indices) {
                    val ch = asciiResult[index]
                    if (ch.code <= 31 || ch.code >= 127) return null
                    if (" #%/:?@[\\]".indexOf(ch) != -1) return null
                }
                asciiResult
            } catch (e: IllegalArgumentException) {
                null
            }
        }

        // Parses input from startIndex up to endIndex into 16 bytes, returning null on any syntax
        // error. compressStart marks the one allowed double separator, so later groups can be
        // shifted right. Example: "::1" leaves 0..1 zero, writes 0x0001 at 2..3, then moves it to
        // 14..15 and zero-fills 2..13.
        @JvmStatic
        fun parseIpv6(startIndex: Int, endIndex: Int, input: String): InetAddress? {
            val buffer = ByteArray(16)
            var bufferOffset = 0
            var compressStart = -1
            var groupStart = -1
            var currentIndex = startIndex

            while (currentIndex < endIndex) {
                // A ninth group would overflow the buffer, so it fails here.
                if (bufferOffset == 16) return null
                val nextIdx = currentIndex + 2
                if (nextIdx <= endIndex && input.startsWith("::", currentIndex)) {
                    // A second compression marker is rejected.
                    if (compressStart != -1) return null
                    bufferOffset += 2
                    compressStart = bufferOffset
                    // Input ending in the marker stops here; the shift below leaves the remaining
                    // bytes zero.
                    if (nextIdx == endIndex) break
                    if (bufferOffset == 16) return null
                    groupStart = nextIdx
                } else {
                    // After the first group, each group must follow a single separator or start a
                    // dotted IPv4 tail; anything else fails.
                    if (bufferOffset != 0) {
                        if (input.startsWith(":", currentIndex)) {
                            currentIndex++
                        } else if (input.startsWith(".", currentIndex)) {
                            // Dotted IPv4 tail: re-read the last group as decimal octets
                            val ipv4Start = bufferOffset - 2
                            var ipv4Offset = ipv4Start
                            var charIndex = groupStart
                            while (charIndex < endIndex) {
                                if (ipv4Offset == 16) return null
                                if (ipv4Offset != ipv4Start) {
                                    if (input[charIndex] != '.') return null
                                    charIndex++
                                }
                                var charVal = 0
                                var digitIndex = charIndex
                                while (digitIndex < endIndex) {
                                    val ch = input[digitIndex]
                                    if (ch < '0' || ch > '9') break
                                    // Rejects leading zeros such as 01: a value still 0 after its
                                    // first digit means the octet began with 0, while a lone 0 is
                                    // accepted.
                                    if (charVal == 0 && charIndex != digitIndex) return null
                                    charVal = charVal * 10 + ch.code - 48
                                    if (charVal > 255) return null
                                    digitIndex++
                                }
                                if (digitIndex - charIndex == 0) return null
                                buffer[ipv4Offset] = charVal.toByte()
                                ipv4Offset++
                                charIndex = digitIndex
                            }
                            // Exactly four octets must end two bytes past the current offset, and
                            // the tail ends parsing, so nothing may follow it.
                            if (ipv4Offset != bufferOffset + 2) return null
                            bufferOffset += 2
                            break
                        } else {
                            return null
                        }
                    }
                    groupStart = currentIndex
                }
                // Reads up to four hex digits as one 16-bit group stored high byte first; zero
                // digits or more than four fail.
                var hexVal = 0
                currentIndex = groupStart
                while (currentIndex < endIndex) {
                    val hexDigit = input[currentIndex].parseHexDigit()
                    if (hexDigit == -1) break
                    hexVal = (hexVal shl 4) + hexDigit
                    currentIndex++
                }
                val digitCount = currentIndex - groupStart
                if (digitCount == 0 || digitCount > 4) return null
                val bi = bufferOffset + 1
                buffer[bufferOffset] = (hexVal ushr 8 and 255).toByte()
                bufferOffset += 2
                buffer[bi] = (hexVal and 255).toByte()
            }

            // Without the compression marker a short address is invalid; with it, the groups
            // written after compressStart move to the end and the gap is zero-filled.
            if (bufferOffset != 16) {
                if (compressStart == -1) return null
                val length = bufferOffset - compressStart
                buffer.copyInto(buffer, 16 - length, compressStart, compressStart + length)
                Arrays.fill(buffer, compressStart, 16 - bufferOffset + compressStart, 0.toByte())
            }
            return InetAddress.getByAddress(buffer)
        }
    }
}
