/*
 * Checks the 44-byte WAV header that AudioProcessingHelper writes through a DataOutputStream. The
 * test calls the helper's writeWavHeader method by reflection with 44100 Hz, 2 channels and 16
 * bits, then reads the bytes back as little-endian.
 */
package com.lanreto.ralvovel.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** The WAV header the audio extraction writes has its fmt fields little-endian. */
@RunWith(RobolectricTestRunner.class)
public class AudioProcessingHelperWavTest {

    @Test
    public void wavHeaderFieldsAreLittleEndian() throws Exception {
        AudioProcessingHelper helper = new AudioProcessingHelper(Robolectric.buildActivity(Activity.class).get(), null);
        // getDeclaredMethod together with setAccessible reaches the method whatever its
        // visibility. The three ints are sample rate, channel count and bits per sample, in that
        // order.
        Method write = AudioProcessingHelper.class.getDeclaredMethod("writeWavHeader", DataOutputStream.class,
                int.class, int.class, int.class);
        write.setAccessible(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // DataOutputStream writes ints and shorts big-endian, so the header passes only if the
        // helper reverses the bytes itself.
        write.invoke(helper, new DataOutputStream(bytes), 44100, 2, 16);
        helper.destroy();

        byte[] h = bytes.toByteArray();
        ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44, h.length);
        assertEquals("RIFF", new String(h, 0, 4, StandardCharsets.US_ASCII));
        assertEquals("WAVEfmt ", new String(h, 8, 8, StandardCharsets.US_ASCII));
        assertEquals(16, b.getInt(16));
        assertEquals(1, b.getShort(20));
        assertEquals(2, b.getShort(22));
        assertEquals(44100, b.getInt(24));
        // The byte rate at offset 28 is 44100 samples × 2 channels × 2 bytes = 176400.
        assertEquals(44100 * 2 * 2, b.getInt(28));
        // The block align at offset 32 is 2 channels × 2 bytes = 4.
        assertEquals(4, b.getShort(32));
        assertEquals(16, b.getShort(34));
        assertEquals("data", new String(h, 36, 4, StandardCharsets.US_ASCII));
    }
}
