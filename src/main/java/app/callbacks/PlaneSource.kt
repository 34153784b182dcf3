package app.callbacks

import java.nio.ByteBuffer

/** Read access to one plane of an image. */
interface PlaneSource {
    fun buffer(): ByteBuffer

    /**
     * Bytes from one row's start to the next; may include padding.
     */
    fun rowStride(): Int

    fun pixelStride(): Int
}
