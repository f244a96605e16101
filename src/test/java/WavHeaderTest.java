/*
 * Checks that a WavHeader parses back to its data size and rate, and that a rate of 12345 or an
 * audio format of 3 at byte 20 (1 is PCM) gives null.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class WavHeaderTest {
    @Test
    void headerParsesBackToItsSizeAndRate() {
        WavHeader header = WavHeader.parseHeader(new WavHeader(12345, 22050).getHeader());
        assertEquals(12345, header.DataSize2);
        assertEquals(22050, header.getSamplingFrequency());
    }

    @Test
    void headerThatDoesNotFitIsRejected() {
        assertNull(WavHeader.parseHeader(new WavHeader(12345, 12345).getHeader()));
        byte[] otherFormat = new WavHeader(12345, 22050).getHeader();
        otherFormat[20] = 3;
        assertNull(WavHeader.parseHeader(otherFormat));
    }
}
