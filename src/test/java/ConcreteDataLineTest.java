/*
 * A line built with 8 as its last argument takes a 6-byte write; after those are read, another 6
 * gives -1, while 2 bytes, the rest, are accepted.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConcreteDataLineTest {
    @Test
    void streamLongerThanItsLengthIsCutAtTheEndOfItsBuffer() throws Exception {
        DataLine line = new ConcreteDataLine(null, 0, 8);
        line.write(new byte[6], 6);
        line.read(new byte[6], 0, 6);
        assertEquals(-1, line.write(new byte[6], 6));
        assertEquals(2, line.write(new byte[2], 2));
    }
}
