/*
 * Reads a whole InputStream into a single byte array. It fills chunks of growing size and
 * concatenates them once the stream reports end of input.
 */
package codec;

import com.google.common.primitives.Ints;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

public abstract class ByteStreams {

  public static final int ZERO;

  static {
    ZERO = 0;
    new NullOutputStream();
  }

  public static final byte[] toByteArray(InputStream in) throws IOException {
    in.getClass();
    ArrayDeque bts = new ArrayDeque(20);
    int bufSize = 0;
    // Because bufSize is zero, the first chunk is 128 bytes.
    int size = Math.min(8192, Math.max(128, Integer.highestOneBit(bufSize) * 2));
    for (int bytesStep = 0; bytesStep < 2147483639; ) {
      // This clamps the last chunk so the total never passes the 2147483639-byte limit.
      int step = Math.min(size, 2147483639 - bytesStep);
      byte[] buffer = new byte[step];
      bts.add(buffer);
      for (int read = 0; read < step; ) {
        int eof = in.read(buffer, read, step - read);
        if (eof == -1) {
          // bytesStep counts only bytes actually read, so joinChunks trims the final, partly
          // filled chunk.
          return joinChunks(bts, bytesStep);
        }
        read += eof;
        bytesStep += eof;
      }
      // Chunk size grows fourfold below 4096 and doubles from there: 128, 512, 2048, 8192, 16384.
      // The saturated cast stops it from overflowing.
      size = Ints.saturatedCast((long) size * (long) (size < 4096 ? 4 : 2));
    }
    // Once the limit is reached, one extra read tells whether the stream ended exactly there.
    if (in.read() == -1) {
      return joinChunks(bts, 2147483639);
    }
    throw new OutOfMemoryError("input is too large to fit in a byte array");
  }

  // Concatenates the queued chunks into a single array of the given total length.
  public static final byte[] joinChunks(ArrayDeque chunks, int prefixLen) {
    // The first chunk is returned as is when it alone holds every byte. Otherwise later chunks are
    // copied after it in queue order, and the last is truncated. For example, chunks of 128 and
    // 512 with prefixLen 300 copy 128 bytes, then 172.
    if (chunks.isEmpty()) {
      return new byte[0];
    }
    byte[] byts = (byte[]) chunks.remove();
    if (byts.length == prefixLen) {
      return byts;
    }
    int remaining = prefixLen - byts.length;
    byte[] result = Arrays.copyOf(byts, prefixLen);
    while (remaining > 0) {
      byte[] butb = (byte[]) chunks.remove();
      int pos = prefixLen - remaining;
      int cpLen = Math.min(remaining, butb.length);
      System.arraycopy(butb, 0, result, pos, cpLen);
      remaining -= cpLen;
    }
    return result;
  }
}
