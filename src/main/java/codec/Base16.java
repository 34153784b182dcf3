/*
 * Converts bytes to and from two-character hex text over a 16-character alphabet. The constructor
 * builds a lookup table once, so encoding each byte is two array reads.
 */
package codec;

import checks.Preconditions;
import java.io.IOException;

public final class Base16 extends BaseEncoding {
  /**
   * The lower 256 entries hold the high-nibble character for each byte value, and the upper 256
   * (index 256 | b) hold the low-nibble one. For example, byte 0xAB maps to alphabet chars 10 and
   * 11.
   */
  public final char[] hexDigits = new char[512];

  public Base16(Alphabet alphabet) {
    super(alphabet, null);
    char[] alphabetChars = alphabet.chars;
    int i = alphabetChars.length;
    Preconditions.checkArgument(i == 16);
    for (int j = 0; j < 256; j++) {
      this.hexDigits[j] = alphabetChars[j >>> 4];
      this.hexDigits[256 | j] = alphabetChars[j & 0xF];
    }
  }

  @Override
  public int decode(byte[] target, CharSequence chars)
          throws DecodingException {
    // Odd lengths are rejected because every byte takes exactly two characters.
    if (chars.length() % 2 == 1) {
      throw new DecodingException("Invalid input length " + chars.length());
    }
    int bytes = 0;
    for (int j = 0; j < chars.length(); j += 2) {
      int one = this.alphabet.indexOf((char) chars.charAt(j));
      int two = chars.charAt(j + 1);
      two = this.alphabet.indexOf((char) two);
      // The first character supplies the high four bits and the second the low four, so indexes 4
      // and 15 yield 0x4F.
      target[bytes++] = (byte) (one << 4 | two);
    }
    return bytes;
  }

  @Override
  public void encodeTo(StringBuilder targetChars, byte[] bytes, int off, int len) throws IOException {
    Preconditions.checkPositionIndexes(off, off + len, bytes.length);
    for (int i = 0, byted = off; i < len; ++i) {
      int b = bytes[byted++] & 0xFF;
      targetChars.append(this.hexDigits[b]);
      targetChars.append(this.hexDigits[b | 0x100]);
    }
  }
}
