/*
 * Tests of the applet's page side: statuses reaching the JavaScript window or the InterfaceApplet,
 * reports in order, the rules of DELETESESSIONFILES, the file helpers, the level indicator colours
 * and the release of the library by destroy. Most run init without a key file, so they see
 * KeyFileError.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class PageTest extends OnPage {
    @Test
    void statusReachesTheJavaScriptWindow() throws Exception {
        // Type 1 prints each status as a JavaScript statement, which Page.output catches.
        page.params.put("interfaceType", "1");
        page.applet.init();
        Page.await("the JavaScript call", () -> Page.output.toString().contains("JS: setStatus_RP('" + Messages.KeyFileError + "','-8');"));
        assertEquals(Messages.KeyFileError, page.applet.GET_CURRENT_STATUS_STR());
        assertEquals(Messages.err8, page.applet.GET_CURRENT_STATUS_NUM());
    }

    @Test
    void statusReachesTheInterfaceApplet() throws Exception {
        page.applet.init();
        page.awaitCall("setStatus_RP(-8," + Messages.KeyFileError + ")");
        assertTrue(page.applet.getInterfaceAppletAgain());
    }

    @Test
    void deleteSessionFilesOnlyUnderTheWorkingFolder() throws Exception {
        page.applet.init();
        Path session = Files.createDirectories(page.work.resolve("session"));
        Files.writeString(session.resolve("a.mp3"), "a");
        Files.writeString(session.resolve("b.txt"), "b");
        // An absolute path is refused even inside the working folder; "./session" is taken
        // relative to it, and its files go while the folder stays.
        assertFalse(page.applet.DELETESESSIONFILES(session.toString()));
        assertTrue(Files.exists(session.resolve("a.mp3")));
        assertTrue(page.applet.DELETESESSIONFILES("./session"));
        assertEquals(0, session.toFile().list().length);
        Messages.TempDir = folder + File.separator; // as RPPreLoader reads -Djava.io.tmpdir=<folder>/
        Path outside = Files.createDirectories(page.work.resolveSibling("outside"));
        Files.writeString(outside.resolve("d.mp3"), "d");
        // "./../outside" climbs out of the working folder and is refused.
        assertFalse(page.applet.DELETESESSIONFILES("./../outside"));
        assertTrue(Files.exists(outside.resolve("d.mp3")));
        Path temp = Files.createDirectories(folder.resolve("session"));
        Files.writeString(temp.resolve("c.mp3"), "c");
        // "$/" is read from TempDir, here the test's folder.
        assertTrue(page.applet.DELETESESSIONFILES("$/session"));
        assertEquals(0, temp.toFile().list().length);
    }

    @Test
    void reportsInARowAllReachThePageInTurn() throws Exception {
        page.applet.init();
        // Two reports sent back to back must both arrive, the first before the second.
        page.applet.report(0, "first");
        page.applet.report(0, "second");
        page.awaitCall("report_RP(0,second)");
        assertTrue(page.calls.indexOf("report_RP(0,first)") >= 0);
        assertTrue(page.calls.indexOf("report_RP(0,first)") < page.calls.indexOf("report_RP(0,second)"));
    }

    @Test
    void fileHelpersRoundTrip() {
        String file = page.work.resolve("note.txt").toString();
        assertFalse(page.applet.isExistFile(file));
        // A missing file reads as an empty string.
        assertEquals("", page.applet.ReadFile(file));
        page.applet.WriteFile(file, "hello");
        assertTrue(page.applet.isExistFile(file));
        assertEquals(5, page.applet.getFileSize(file));
        assertEquals("hello", page.applet.ReadFile(file));
    }

    @Test
    void levelIndicatorColoursComeFromThePage() {
        page.params.put("backgroudColor", "#FF8000");
        // Only the background is given, so the other three are the applet's defaults.
        assertArrayEquals(new int[] {0xff8000, 0x4664f0, 0x28c814, 0xf03250}, page.applet.initParametersOfLevelIndicator());
        // A non-hex digit, or text without the leading #, throws NumberFormatException out of the
        // call.
        page.params.put("indicatorLevel2", "#28c81g");
        assertThrows(NumberFormatException.class, page.applet::initParametersOfLevelIndicator);
        page.params.put("indicatorLevel2", "28c8");
        assertThrows(NumberFormatException.class, page.applet::initParametersOfLevelIndicator);
    }

    @Test
    void destroyReleasesTheLibrary() throws Exception {
        RPApplet applet = page.start(60);
        page.record(0.5);
        // The thread is taken before destroy, which sets nAudio to null, and must end within 2 s.
        Thread poller = applet.nAudio.nativeThread;
        applet.destroy();
        poller.join(2000);
        assertFalse(poller.isAlive());
        assertNull(applet.nAudio);
    }
}
