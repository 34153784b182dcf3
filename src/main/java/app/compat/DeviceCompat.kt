/*
 * Gathers unrelated helpers behind one class whose integer kind, fixed at construction, decides
 * what each interface method does. apply turns a camera image bundle into a processed image
 * wrapper or a postview bitmap, or reads camera quirk settings from manifest meta-data. getOaid
 * fetches a device identifier by one of three routes, n builds an empty collection, and test
 * checks a value's type. The companion object holds a lazily created kind-0 instance plus static
 * helpers for protocol-list encoding, one-time HTTP client setup stored on the TrackingConfig
 * singleton, colour math and quirk loading. apply's fallback branch runs loadQuirkSettings, which
 * calls getQuirkArray and then loadQuirkClasses.
 */
package app.compat

import app.binding.ServiceConnectionStub
import app.bitmap.BitmapSource
import app.callbacks.ApplyInsetsListener
import app.callbacks.ConfigSource
import app.chunk.Chunkable
import app.config.RequestConfig
import app.deviceid.IdInterface
import app.deviceid.IdInterfaceFactory
import app.dispose.Disposable
import app.image.ImageSource
import app.ipc.OaidCache
import app.openid.OaidHelper
import app.reflect.ReflectionHelper
import app.session.AppHelper
import app.session.UserCache
import app.stream.StreamHandler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Rect
import android.media.ImageReader
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import androidx.camera.core.ImageProcessingUtil
import androidx.camera.core.impl.QuirkSettingsLoader
import B.A0_2
import B.d0_2
import B.h_2
import B.k0_2
import B.n0_2
import B.y0_2
import D0.j_2
import D0.s_2
import H.I0_2
import H.J0_2
import H.Q_2
import K5.F_2
import K5.G_2
import K5.H_2
import K5.w_2
import S5.n_2
import X5.g_2
import tennis.tracking.TrackingConfig
import java.io.EOFException
import java.nio.ByteBuffer
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.AbstractMap
import java.util.ArrayDeque
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * A single class serves many interfaces, and none of its overrides reads any state except kind.
 * Two instances that share a kind therefore behave the same way, and a caller must build the
 * instance with the kind whose branch it expects.
 */
class DeviceCompat : ApplyInsetsListener,
    Q.l_2,
    r.a,
    BitmapSource,
    R4.m_2,
    ImageSource,
    Disposable,
    Chunkable, StreamHandler {
    /**
     * Every override switches on this value. Kinds with no branch of their own fall through to
     * each method's else branch, so an unexpected kind silently takes that default behaviour
     * instead of failing.
     */
    val kind: Int

    /**
     * This is the primary constructor; every other constructor delegates here with a fixed kind.
     */
    constructor(kind: Int) {
        this.kind = kind
    }

    /**
     * Whatever arguments are passed, this constructor always produces kind 1, which only the else
     * branches of the overrides handle.
     */
    constructor(
        cameraRepository: Q_2, cameraCoordinator: z.a,
        useCaseConfigFactory: u.Z_2, streamSpecsCalculator: RequestConfig
    ) : this(1)

    /**
     * This constructor always produces kind 4, whatever configSource holds, including null.
     */
    constructor(configSource: ConfigSource?) : this(4)

    /**
     * The input is cast to a different type in each branch, so passing the wrong type for the
     * instance's kind fails with a ClassCastException before any work is done.
     */
    override fun apply(input: Any?): Any? {
        when (kind) {
            7 -> {
                val data = input as Q.b_2
                val imageBundle = data.a as k0_2
                // Only the h_2 built inside let is kept and handed to A0_2; its argument order
                // (tag bundle, b(), data.f, data.g, a()) is what reaches the result.
                val fm = h_2(
                    imageBundle.u().tagBundle,
                    imageBundle.u().b(),
                    imageBundle.u().a(),
                    data.f, data.g
                ).let { _ ->
                    h_2(
                        imageBundle.u().tagBundle,
                        imageBundle.u().b(), data.f, data.g,
                        imageBundle.u().a()
                    )
                }
                val pf = A0_2(imageBundle, data.d, fm)
                if (data.e != null) {
                    val cropRect = Rect(data.e)
                    if (!cropRect.intersect(0, 0, pf.f, pf.g)) {
                        cropRect.setEmpty()
                    }
                }
                synchronized(pf.d) {}
                return pf
            }

            // This branch produces an upright Bitmap from a YUV or JPEG image and rotates it by
            // data.f degrees.
            5 -> {
                val data = input as Q.b_2
                var yuvWriter: y0_2? = null
                val bitmap: Bitmap
                try {
                    when (data.c) {
                        ImageFormat.YUV_420_888 -> {
                            val image = data.a as k0_2
                            // A rotation that is not a multiple of 180 swaps width and height. For
                            // example, a 640x480 image with data.f = 90 gets a 480x640 RGBA
                            // reader, while 0 or 180 keeps 640x480.
                            val isReversed = data.f % 180 != 0
                            yuvWriter = y0_2(
                                T3.f_2(
                                    ImageReader.newInstance(
                                        if (isReversed) image.height else image.width,
                                        if (isReversed) image.width else image.height,
                                        PixelFormat.RGBA_8888,
                                        /*maxImages=*/2
                                    )
                                )
                            )
                            // The direct buffer holds four bytes per pixel (Int.SIZE_BYTES), so a
                            // 640x480 frame allocates 640*480*4 = 1,228,800 bytes.
                            val rgbImage = ImageProcessingUtil.convertYUVToRGB(
                                image,
                                yuvWriter,
                                ByteBuffer.allocateDirect(image.width * image.height * Int.SIZE_BYTES),
                                data.f,
                                false
                            )
                            // The source image is closed before the null check, so it is released
                            // even when no RGB image comes back.
                            image.close()
                            if (rgbImage == null) {
                                throw d0_2(
                                    "Can't covert YUV to RGB", null
                                )
                            }
                            bitmap = P.b_2.b(rgbImage)
                            rgbImage.close()
                        }

                        // Both JPEG variants are decoded first, and the rotation is then applied
                        // by drawing through a Matrix into a new bitmap with filtering on.
                        ImageFormat.JPEG, ImageFormat.JPEG_R -> {
                            val image = data.a as k0_2
                            val jpegDecoded = P.b_2.b(image)
                            image.close()
                            val matrix = Matrix()
                            matrix.postRotate(data.f.toFloat())
                            bitmap = Bitmap.createBitmap(
                                jpegDecoded, /*x=*/0, /*y=*/0,
                                jpegDecoded.width,
                                jpegDecoded.height,  /*m=*/matrix, /*filter=*/true
                            )
                        }

                        else -> throw IllegalArgumentException("Invalid postview image format : " + data.c)
                    }
                } catch (e: UnsupportedOperationException) {
                    // Only UnsupportedOperationException is wrapped in d0_2, labelled YUV or JPEG
                    // by format. The IllegalArgumentException for other formats propagates
                    // unchanged.
                    throw d0_2(
                        "Can't convert " +
                                (if (data.c == ImageFormat.YUV_420_888) "YUV" else "JPEG") +
                                " to bitmap", e
                    )
                } finally {
                    // The writer is closed on every exit path, including thrown ones. On the JPEG
                    // path it stays null, so nothing is closed there.
                    yuvWriter?.close()
                }
                return bitmap
            }

            6 -> {
                input as G.d_2
                throw NullPointerException()
            }

            else -> {
                // This is the fallback branch: it looks up the meta-data of the quirk holder
                // service declared in the app's own manifest.
                val context = input as Context
                val packageManager = context.packageManager
                var settings: J0_2? = null
                try {
                    val metaData = packageManager.getServiceInfo(
                        ComponentName(context, QuirkSettingsLoader.MetadataHolderService::class.java),
                        640
                    ).metaData
                    // Missing meta-data and a missing component both end with settings still null,
                    // so callers must handle a null result.
                    if (metaData == null) {
                        n0_2.c(5, "QuirkSettingsLoader")
                    } else {
                        settings = loadQuirkSettings(context, metaData)
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    n0_2.c(3, "QuirkSettingsLoader")
                }
                return settings
            }
        }
    }

    /**
     * Gets the device OAID.
     *
     * @param context indicates the context of the caller
     * @return device OAID; if failed, return null
     */
    override fun getOaid(context: Context?): String? {
        // Each kind reaches the identifier a different way, and every route returns null instead
        // of throwing when it fails, except for a null context in kind 23.
        return when (kind) {
            22 -> {
                var oaid: String? = null
                if (context != null) {
                    val application: Context? = try {
                        // The reflected currentApplication method is cached in the static
                        // g5.B_2.b, so the lookup runs once per process. Any reflection failure
                        // yields a null application and therefore a null identifier.
                        if (g5.B_2.b == null) {
                            g5.B_2.b =
                                Class.forName("android.app.ActivityThread").getMethod("currentApplication")
                            g5.B_2.b!!.setAccessible(true)
                        }
                        g5.B_2.b!!.invoke(null) as Context?
                    } catch (e: Exception) {
                        e.toString()
                        null
                    }
                    if (application != null && OaidHelper.getInstance().isSupported(application, false)) {
                        val helper = OaidHelper.getInstance()
                        val applicationContext = context.applicationContext
                        val cache = helper.cache as OaidCache
                        // A cached value whose expiry, in epoch milliseconds, is still in the
                        // future is returned without querying the provider.
                        if (cache.expiry > System.currentTimeMillis()) {
                            oaid = cache.value as String?
                        } else if (helper.isSupported(applicationContext, true)) {
                            // The provider is queried with the cache's selection argument, and the
                            // parsed value and expiry are written back into the cache whatever
                            // result code came back.
                            val uri = Uri.parse("content://com.meizu.flyme.openidsdk/")
                            var cursor: Cursor? = null
                            try {
                                cursor = applicationContext.contentResolver.query(
                                    uri, null, null, arrayOf(cache.selectionArg as String?), null
                                )
                                if (cursor != null) {
                                    val result = OaidHelper.parseResult(cursor)
                                    oaid = result.value as String?
                                    cache.value = oaid
                                    cache.expiry = result.expiry
                                    // Any result code other than 1000 resets the helper's support
                                    // state, so the next call re-checks support before querying
                                    // again.
                                    if (result.code != 1000) {
                                        helper.resetSupport(applicationContext)
                                        if (!helper.isSupported(applicationContext, false)) {
                                            "not support, forceQuery isSupported: " +
                                                    helper.isSupported(applicationContext, true).toString()
                                        }
                                    }
                                } else if (helper.isSupported(applicationContext, false)) {
                                    "forceQuery isSupported : " +
                                            helper.isSupported(applicationContext, true).toString()
                                }
                            } catch (e: Exception) {
                                e.message
                            } finally {
                                // The cursor is closed on every path, including when parsing
                                // throws.
                                cursor?.close()
                            }
                        }
                    }
                }
                oaid
            }

            23 -> {
                // A fresh connection is bound each call. The unbind in finally runs even on the
                // successful return, so the service is never left bound after this branch.
                val connection = ServiceConnectionStub(1)
                val intent = Intent()
                intent.setClassName(
                    "com.samsung.android.deviceidservice",
                    "com.samsung.android.deviceidservice.DeviceIdService"
                )
                // context!! throws NullPointerException for a null context here, unlike the other
                // two branches, which return null.
                if (context!!.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    try {
                        val service = IdInterfaceFactory.asInterface(connection.getBinder()) as IdInterface
                        return service.getOaid()
                    } catch (exception: Exception) {
                    } finally {
                        context.unbindService(connection)
                    }
                }
                return null
            }

            else -> {
                // Every reflected piece must already be present; this branch never loads anything,
                // so it returns null until ReflectionHelper has been populated elsewhere.
                if (context == null || ReflectionHelper.serviceClass == null || ReflectionHelper.service == null) {
                    return null
                }
                val service = ReflectionHelper.service
                if (service == null) {
                    return null
                }
                val m = ReflectionHelper.getIdMethod
                if (m == null) {
                    return null
                }
                try {
                    // The method is invoked on the stored service instance with the context as its
                    // single argument, and any failure, including a non-String result, becomes
                    // null.
                    return m.invoke(service, context) as String?
                } catch (e: Exception) {
                    return null
                }
            }
        }
    }

    /**
     * Each call returns a new empty container. Kinds 15 and 18 give sorted structures and 17 a
     * concurrent sorted map, so their elements or keys must be mutually comparable once they are
     * inserted.
     */
    override fun n(): Any {
        return when (kind) {
            15 -> TreeSet<Any>()
            16 -> ArrayDeque<Any>()
            17 -> ConcurrentSkipListMap<Any, Any>()
            18 -> TreeMap<Any, Any>()
            else -> R4.l_2(true)
        }
    }

    /**
     * null passes for every kind, and the result is never null despite the nullable return type.
     */
    override fun test(e: Any?): Boolean? {
        return when (kind) {
            13 -> e is NetworkInfo || e == null
            else -> e is String || e == null
        }
    }

    /**
     * These statics are shared by every instance in the process.
     */
    companion object {
        /**
         * The singleton instance.
         */
        @JvmField
        var sharedInstance: DeviceCompat? = null

        @JvmField
        var secondaryInstance: DeviceCompat? = null

        @JvmField
        var tertiaryInstance: DeviceCompat? = null

        /**
         * The kind-0 instance is created lazily. The second null check inside the class lock keeps
         * two first callers from each creating one.
         */
        @JvmStatic
        fun getInstance(): DeviceCompat {
            if (sharedInstance == null) {
                synchronized(DeviceCompat::class.java) {
                    if (sharedInstance == null) {
                        sharedInstance = DeviceCompat(0)
                    }
                }
            }
            return sharedInstance!!
        }

        /**
         * Encodes the HTTP protocol list and returns its serialized form.
         * <p>
         * This method serializes the protocol list by encoding it into a length-prefixed byte
         * sequence. Each protocol is written as its length followed by its text
         * representation. The [H_2.HTTP_1_0] protocol is excluded from the serialization.
         * </p>
         *
         * @param protocols A list of HTTP protocols to be serialized
         * @return A byte array containing the encoded protocol list
         * @throws EOFException If an I/O error occurs during encoding
         */
        @JvmStatic
        @Throws(EOFException::class)
        fun serializeProtocols(protocols: List<H_2>): ByteArray {
            // Create a buffer to store the encoded protocol list
            val result = g_2()
            // Each entry is written as its character count followed by its text; HTTP_1_0 is
            // already removed by encodeProtocols.
            for (protocol in encodeProtocols(protocols)) {
                // Write protocol length
                result.Q(protocol.length)
                // Write protocol text
                result.V(protocol)
            }
            // Return the entire buffer contents as a byte array
            return result.E(result.b)
        }

        /**
         * Entries are compared by identity and the input order is kept. For example, [HTTP_1_0, X,
         * Y] yields the text of X and then Y, and an empty list yields an empty list.
         */
        @JvmStatic
        fun encodeProtocols(protocols: List<H_2>): ArrayList<String> {
            val wire: MutableList<H_2> = ArrayList()
            for (e in protocols) {
                if (e !== H_2.HTTP_1_0) {
                    wire.add(e)
                }
            }
            val strings: ArrayList<String> = ArrayList<String>(g5.m_2.u(wire))
            for (protocol in wire) {
                strings.add(protocol.a)
            }
            return strings
        }

        /**
         * This builds the shared HTTP client once and publishes both the request config and the
         * client on the TrackingConfig singleton.
         */
        @JvmStatic
        fun initHttpClient() {
            // params and the empty namesAndValues array become the request config's params and
            // headers as they are, so the headers are built from zero entries.
            val params = ArrayList<Any?>()
            val namesAndValues = ArrayList<String>(20)
            val specs = w_2(namesAndValues.toTypedArray())

            val cPinner: MutableList<AbstractMap.SimpleEntry<String, String?>> =
                ArrayList<AbstractMap.SimpleEntry<String, String?>>()
            val cIntercept = ArrayList<Nothing>()
            val cConnSpec = ArrayList<Nothing>()


            //HTTPS证书验证
            var factory: SSLSocketFactory? = null
            var t: X509TrustManager? = null
            try {
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates, and the first X509TrustManager found backs a TLS context.
                val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                tmf.init(null as KeyStore?)
                t = tmf.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
                if (t != null) {
                    val ctx = SSLContext.getInstance("TLS")
                    val trustManagers = arrayOf<TrustManager>(
                        t
                    )
                    ctx.init(null, trustManagers, SecureRandom())
                    factory = ctx.getSocketFactory()
                }
            } catch (e: NoSuchAlgorithmException) {
                // On any of these failures factory stays null, and the builder's own SSL settings
                // are left untouched further down.
                e.printStackTrace()
            } catch (e: KeyManagementException) {
                e.printStackTrace()
            } catch (e: KeyStoreException) {
                e.printStackTrace()
            }
            val log = TrackingConfig.getInstance()
            // The config and the client are assigned under the singleton's lock, so code that also
            // synchronizes on it sees both values set together.
            synchronized(log) {
                //HTTP配置
                val httpConf = RequestConfig(8)
                httpConf.params = params
                httpConf.headers = specs
                log.requestConfig = httpConf
                val clientBuilder = F_2()
                //超时
                clientBuilder.a(35000L, TimeUnit.MILLISECONDS)
                clientBuilder.d(35000L, TimeUnit.MILLISECONDS)
                clientBuilder.b(35000L, TimeUnit.MILLISECONDS)

                // Entries are added to the builder only when cPinner holds at least one entry.
                if (cPinner.size > 0) {
                    val pinBuilder = AppHelper(20, false)
                    pinBuilder.target = clientBuilder
                    pinBuilder.addEntries(cPinner)
                }
                clientBuilder.j = K5.b_2.b

                clientBuilder.h = true
                clientBuilder.i = true // 支持重定向

                if (factory != null && t != null) {
                    // A is cleared whenever the new factory or trust manager differs from the one
                    // the builder holds, so it is not kept alongside a replaced pair.
                    if (factory != clientBuilder.p || t != clientBuilder.q) {
                        clientBuilder.A = null
                    }
                    clientBuilder.p = factory
                    clientBuilder.v = n_2.a_5.b(t)
                    clientBuilder.q = t
                }

                clientBuilder.f = true

                clientBuilder.d.addAll(cIntercept) // 添加拦截器

                clientBuilder.c.addAll(cConnSpec)

                UserCache.debugMode = true

                val args = arrayOfNulls<Any>(0)
                // initLogger is called before logger is used on the next line.
                UserCache.initLogger()
                UserCache.logger.log(3, "OkHttpFinal init...", args)
                g5.B_2.a_5 = true
                log.client = G_2(clientBuilder)
            }
        }

        /**
         * The result is false when the java.vm.name property is missing or holds any other value.
         */
        @JvmStatic
        fun isDalvikVm(): Boolean {
            return "Dalvik" == System.getProperty("java.vm.name")
        }

        /**
         * Computes the white point chromaticity of an RGB-to-XYZ matrix.
         */
        @JvmStatic
        fun toChromaticity(matrix: FloatArray): s_2 {
            // White is taken as h applied to (1, 1, 1), and x and y are its first two components
            // divided by the sum of all three. For example, (0.9505, 1.0, 1.089) gives a sum of
            // 3.0395 and a result of (0.3127, 0.3290). A zero sum yields NaN or infinity rather
            // than an exception.
            val white = j_2.h(matrix, floatArrayOf(1.0f, 1.0f, 1.0f))
            val x = white[0]
            val y = white[1]
            val sum = x + y + white[2]
            return s_2(x / sum, y / sum)
        }

        /**
         * Calculate the triangle area given a set of corner points.
         *
         * @param corners Corner points to calculate triangle areas with.
         * @return the area of the triangle.
         */
        @JvmStatic
        fun computeTriangleArea(corners: FloatArray): Float {
            // The corners are read as three points (c0,c1), (c2,c3) and (c4,c5). Any entries
            // beyond the sixth are ignored, and a shorter array gives 0.
            if (corners.size < 6) {
                return 0f
            }
            // This is the shoelace formula, halved. For (0,0), (4,0), (0,3), only c2*c5 = 4*3 = 12
            // is non-zero, which gives 6.
            val area: Float =
                (corners.get(2) * corners.get(5) +
                        (corners.get(1) * corners.get(4) + corners.get(0) * corners.get(3)) -
                        corners.get(3) * corners.get(4) -
                        corners.get(1) * corners.get(2) -
                        corners.get(0) * corners.get(5)) * 0.5f
            // A clockwise point order gives a negative value, so the sign is dropped to return a
            // plain area.
            if (area < 0) {
                return -area
            }
            return area
        }

        /**
         * Computes the xy chromaticities of the red, green and blue primaries of an
         * RGB-to-XYZ matrix.
         */
        @JvmStatic
        fun computePrimaries(matrix: FloatArray): FloatArray {
            // Each primary is h applied to a unit vector and then normalised by its component sum.
            // For example, a red result of (0.4124, 0.2126, 0.0193) sums to 0.6443 and gives
            // (0.6401, 0.3300). The output order is red x, red y, green x, green y, blue x, blue
            // y.
            val red = j_2.h(matrix, floatArrayOf(1.0f, 0.0f, 0.0f))
            val green = j_2.h(matrix, floatArrayOf(0.0f, 1.0f, 0.0f))
            val blue = j_2.h(matrix, floatArrayOf(0.0f, 0.0f, 1.0f))
            val redSum = red[0] + red[1] + red[2]
            val greenSum = green[0] + green[1] + green[2]
            val blueSum = blue[0] + blue[1] + blue[2]
            return floatArrayOf(
                red[0] / redSum, red[1] / redSum,
                green[0] / greenSum, green[1] / greenSum,
                blue[0] / blueSum, blue[1] / blueSum
            )
        }

        @JvmStatic
        fun loadQuirkSettings(
            context: Context,
            metaData: Bundle
        ): J0_2 {
            // When the key is absent, default quirks stay enabled.
            val defaultQuirkEnabled: Boolean = metaData.getBoolean(
                "androidx.camera.core.quirks.DEFAULT_QUIRK_ENABLED",  /*defaultValue=*/true
            )

            val forcedEnableQuirks: Array<String> = getQuirkArray(
                context, "androidx.camera.core.quirks.FORCE_ENABLED", metaData
            )
            val forcedDisabledQuirks: Array<String> = getQuirkArray(
                context, "androidx.camera.core.quirks.FORCE_DISABLED", metaData
            )

            n0_2.c(3, "QuirkSettingsLoader")
            n0_2.c(
                3, "QuirkSettingsLoader"
            )
            forcedEnableQuirks.contentToString()
            n0_2.c(
                3, "QuirkSettingsLoader"
            )
            forcedDisabledQuirks.contentToString()
            n0_2.c(
                3, "QuirkSettingsLoader"
            )

            // Each class set is copied into its own new HashSet before it is stored in J0_2.
            return J0_2(
                defaultQuirkEnabled, HashSet<Class<I0_2?>?>(
                    loadQuirkClasses(forcedEnableQuirks)
                ), HashSet<Class<I0_2?>?>(
                    loadQuirkClasses(forcedDisabledQuirks)
                )
            )
        }

        @JvmStatic
        fun getQuirkArray(
            context: Context,
            key: String,
            metaData: Bundle
        ): Array<String> {
            // An absent key and a value that cannot be read as a resource id both yield an empty
            // array, because Bundle.getInt returns the -1 default for a missing or non-int value.
            if (!metaData.containsKey(key)) {
                return emptyArray()
            }

            val resId: Int = metaData.getInt(key, -1)
            if (resId == -1) {
                n0_2.c(5, "QuirkSettingsLoader")
                return emptyArray()
            }

            try {
                // An id that does not name a string-array resource falls through to the empty
                // result instead of throwing.
                return context.getResources().getStringArray(resId)
            } catch (e: Resources.NotFoundException) {
                n0_2.c(5, "QuirkSettingsLoader")
                return emptyArray()
            }
        }

        /**
         * Names that cannot be loaded, or whose class does not implement I0_2, are dropped.
         * Duplicate names collapse in the set, and an empty input gives an empty set.
         */
        @JvmStatic
        fun loadQuirkClasses(quirkClassNames: Array<String>): HashSet<Class<I0_2?>?> {
            val quirkClassSet: HashSet<Class<I0_2?>?> = HashSet<Class<I0_2?>?>()
            for (quirkClassName in quirkClassNames) {
                var quirkClass: Class<I0_2?>? = null
                try {
                    val clazz: Class<*> = I0_2::class.java
                    // Class.forName(String) also initializes the named class, so loading a name
                    // runs that class's static initializers.
                    quirkClass = Class.forName(quirkClassName) as Class<I0_2?>?

                    // Verify the class implements the quirk interface
                    if (!clazz.isAssignableFrom(quirkClass)) {
                        n0_2.c(
                            5, "QuirkSettingsLoader"
                        )
                        quirkClass = null
                    }
                } catch (e: ClassNotFoundException) {
                    n0_2.c(
                        5, "QuirkSettingsLoader"
                    )
                }

                quirkClass?.let {
                    quirkClassSet.add(quirkClass)
                }
            }
            return quirkClassSet
        }
    }
}
