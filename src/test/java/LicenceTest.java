/*
 * A failed licence must stop init before any audio work: no key file gives KeyFileError, and a
 * made-up key gives the host or date error.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;

class LicenceTest extends OnPage {
    @Test
    void noKeyFileIsRefused() {
        page.applet.init();
        assertEquals(Messages.KeyFileError, page.applet.GET_CURRENT_STATUS_STR());
        assertNothingStarted();
        page.applet.stop();
        page.applet.destroy();
    }

    @Test
    void madeUpKeyIsRefused() throws Exception {
        // A fixed seed gives the same made-up key on every run.
        byte[] key = new byte[66];
        new Random(7).nextBytes(key);
        key[0] = 64;
        key[1] = 0;
        Files.write(page.site.resolve("rpapplet.key"), key);
        page.applet.init();
        // Which check rejects the random key first is not fixed, so either status passes.
        assertTrue(List.of(Messages.IPError, Messages.LicenseExpired).contains(page.applet.GET_CURRENT_STATUS_STR()));
        assertNothingStarted();
    }

    /**
     * Started work would show as a NativeAudio, a preloader or a library copied into the working
     * folder.
     */
    private void assertNothingStarted() {
        assertNull(page.applet.nAudio);
        assertNull(page.applet.preLoader);
        assertFalse(Files.exists(page.work.resolve("libRPAudio.so")));
    }
}
