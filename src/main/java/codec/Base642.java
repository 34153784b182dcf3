/*
 * Encodes bytes as Base64-style text with '=' as the padding character, and decodes such text back
 * to bytes. Encoding packs three bytes into four 6-bit alphabet indexes. Decoding strips padding
 * and then unpacks the characters into bytes. The alphabet is built in the superclass call from
 * both constructor strings.
 */
package codec;

import checks.Preconditions;
import java.io.IOException;

public final class Base642 extends BaseEncoding {

  public Base642(String str, String aplBase64str) {
    super(new Alphabet(str, aplBase64str.toCharArray()), Character.valueOf('='));
    char[] char64s = aplBase64str.toCharArray();
    // This check runs after the superclass has already built the Alphabet from the same
    // characters.
    Preconditions.checkArgument(char64s.length == 64);
  }

  @Override
  public void encodeTo(StringBuilder target, byte[] bytes, int off, int len)
          throws IOException {
    final int end = off + len;
    Preconditions.checkPositionIndexes(off, end, bytes.length);
    Alphabet encAlpha = alphabet;
    int byteId = off;
    // Each pass packs three bytes into a 24-bit int and emits four 6-bit slices. For example, 0x4D
    // 0x61 0x6E gives 0x4D616E, which becomes indexes 19, 22, 5 and 46.
    while (len >= 3) {
      int codeI = bytes[byteId++] & 0xFF;
      codeI <<= 8;
      codeI |= bytes[byteId++] & 0xFF;
      codeI <<= 8;
      codeI |= bytes[byteId++] & 0xFF;
      target.append(encAlpha.chars[(codeI >>> 18)]);
      target.append(encAlpha.chars[(codeI >>> 12) & 0x3F]);
      target.append(encAlpha.chars[(codeI >>> 6) & 0x3F]);
      target.append(encAlpha.chars[(codeI) & 0x3F]);
      len -= 3;
    }
    // The one or two leftover bytes of a partial chunk are handed to the inherited encodeTail.
    if (byteId < end) {
      encodeTail(target, bytes, byteId, end - byteId);
    }
  }

  @Override
  public int decode(byte[] augBytes, CharSequence augChars) throws DecodingException {
    int bytesI = 0;
    CharSequence noPadChars = removePadding(augChars);
    Alphabet decAlpha = alphabet;
    // The remainder of the unpadded length over chars per chunk indexes validPadding, so
    // disallowed remainders fail before any byte is written.
    int padI = noPadChars.length() % decAlpha.charsPerChunk;
    if (!decAlpha.validPadding[padI]) {
      throw new DecodingException("Invalid input length " + noPadChars.length());
    }
    // Characters are consumed in groups of up to four. The first two make one byte, a third adds a
    // second byte and a fourth adds a third byte, so a trailing group of 2 or 3 characters yields
    // 1 or 2 bytes.
    for (int i = 0; i < noPadChars.length(); ) {
      int codeI = decAlpha.indexOf(noPadChars.charAt(i)) << 18;
      int dayPicId = i + 2;
      i = dayPicId;
      codeI |= decAlpha.indexOf(noPadChars.charAt(i - 1)) << 12;
      // This takes the top 8 of the 12 bits gathered so far; the low 4 bits carry into the next
      // byte.
      augBytes[bytesI++] = (byte) (codeI >>> 16);
      if (i < noPadChars.length()) {
        codeI |= decAlpha.indexOf(noPadChars.charAt(i)) << 6;
        int dayPicIId = i;
        i = dayPicIId + 1;
        augBytes[bytesI++] = (byte) ((codeI >>> 8) & 0xFF);
        if (i < noPadChars.length()) {
          codeI |= decAlpha.indexOf(noPadChars.charAt(i));
          augBytes[bytesI++] = (byte) (codeI & 0xFF);
          i++;
        }
      }
    }
    // The return value is the number of bytes written into augBytes.
    return bytesI;
  }
}
