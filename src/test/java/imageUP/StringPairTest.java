/*
 * Checks that a StringPair survives toBytes and then fromBytes with a space in its value, and that
 * malformed bytes give null.
 */
package imageUP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringPairTest {

    @Test
    public void bytesRoundTripAndMalformedBytesGiveNull() {
        StringPair pair = StringPair.fromBytes(new StringPair("devicename", "garden cam").toBytes());
        assertEquals("devicename", pair.getFirst());
        assertEquals("garden cam", pair.getSecond());
        assertNull(StringPair.fromBytes(new byte[] {0, 9, 'd', 'e', 'v'}));
    }
}
