/*
 * Checks Base64 padding for one, two and three bytes, then the line break in a longer encoding and
 * decoding across that break.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64Test {
    @Test
    public void padsBreaksAfterSixtyCharactersAndDecodesAcrossTheBreak() {
        assertEquals("TWFu", Base64.encode("Man".getBytes()));
        assertEquals("TWE=", Base64.encode("Ma".getBytes()));
        assertEquals("TQ==", Base64.encode("M".getBytes()));
        assertArrayEquals("Ma".getBytes(), Base64.decode("TWE="));
        assertArrayEquals("M".getBytes(), Base64.decode("TQ=="));

        byte[] data = new byte[46];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (200 + i);
        }
        // 46 bytes, from 200 to 245, encode as 45 bytes in 60 characters, then "\r\n", then one
        // byte in 4 padded characters: 66 in all, with no trailing break.
        String encoded = Base64.encode(data);
        assertEquals(60, encoded.indexOf("\r\n"));
        assertEquals(66, encoded.length());
        assertArrayEquals(data, Base64.decode(encoded));
    }
}
