/*
 * An OutputStream that discards everything written to it. Array writes still reject a null array
 * and bounds that do not fit the array.
 */
package codec;

import com.google.common.base.Preconditions;
import java.io.OutputStream;

public final class NullOutputStream extends OutputStream {

  @Override
  public void write(byte[] b) {
    b.getClass();
  }

  @Override
  public void write(byte[] b, int off, int len) {
    b.getClass();
    Preconditions.checkPositionIndexes(off, off + len, b.length);
  }

  @Override
  public void write(int b) {}

  @Override
  public String toString() {
    return "ByteStreams.nullOutputStream()";
  }
}
