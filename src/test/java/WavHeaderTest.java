import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class WavHeaderTest {
    @Test
    void headerParsesBackToItsSizeAndRate() {
        WavHeader header = WavHeader.parseHeader(new WavHeader(12345, 22050).getHeader());
        assertEquals(12345, header.DataSize2);
        assertEquals(22050, header.getSamingFrequency());
    }

    @Test
    void rateThatIsNotSupportedIsRejected() {
        assertNull(WavHeader.parseHeader(new WavHeader(12345, 12345).getHeader()));
    }
}
