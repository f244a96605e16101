/*
 * Tests against the local SiteServer: uploading a recording in blocks or, with VoiceUrlContext, at
 * once; a recording ending on a whole block; the refusals of UPLOAD; and WEBPLAY streaming a voice
 * file, including files that cannot be had.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class SiteTest extends OnPage {
    @Test
    void uploadSendsTheRecordingInBlocks() throws Exception {
        RPApplet applet = page.start(60);
        // 2.5 s at 4000 bytes a second is about 10000 bytes, more than one 8192-byte block.
        byte[] mp3 = page.record(2.5);
        assertTrue(mp3.length > Messages.BlockSize);
        applet.SETPARAMETER("EMAIL", "user@example.com");
        assertTrue(applet.UPLOAD("hello"));
        page.awaitCall("addName(hello.mp3)");
        assertEquals(Messages.Uploaded, applet.GET_CURRENT_STATUS_STR());
        // The server stores the file under UserServerFolder, as voices/hello.mp3.
        assertArrayEquals(mp3, Files.readAllBytes(page.site.resolve("voices/hello.mp3")));
        assertTrue(Page.output.toString().contains("EMAIL=user@example.com"));
    }

    @Test
    void recordingOfWholeBlocksPlaysToItsEndAndUploadsItsEnding() throws Exception {
        RPApplet applet = page.start(60);
        // This quality with 1.25 s makes a recording of whole blocks, which the next lines assert.
        applet.SET_QUALITY(44100, 256);
        byte[] mp3 = page.record(1.25);
        assertEquals(0, mp3.length % Messages.BlockSize);
        assertTrue(applet.PLAYBACK());
        Page.await("the end of the playback", () -> !applet.nAudio.isPlay());
        assertEquals(Messages.Stopped, applet.GET_CURRENT_STATUS_STR());
        assertEquals(mp3.length / (double) Messages.MpegBufferSizeFor1Second, Page.speakerSeconds(), 0.3);
        // Only text printed after this mark counts, so an earlier upload's ENDING cannot match.
        int mark = Page.output.length();
        assertTrue(applet.UPLOAD("whole"));
        page.awaitCall("addName(whole.mp3)");
        assertTrue(Page.output.substring(mark).contains("ENDING=true"));
        assertTrue(applet.WEBPLAY("whole.mp3"));
        // WEBPLAY is over when vimasPlayer is null again.
        Page.await("the end of the voice file", () -> applet.vimasPlayer == null);
    }

    @Test
    void uploadRefusals() throws Exception {
        RPApplet applet = page.start(60);
        // Each refusal returns false with its own status; none may create the voices folder.
        assertFalse(applet.UPLOAD("hello"));
        assertEquals(Messages.RecBeforeSend, applet.GET_CURRENT_STATUS_STR());
        page.record(0.5);
        assertFalse(applet.UPLOAD(""));
        assertEquals(Messages.EnterFileName, applet.GET_CURRENT_STATUS_STR());
        assertFalse(applet.UPLOAD("a/b"));
        assertEquals(Messages.DepChars, applet.GET_CURRENT_STATUS_STR());
        assertFalse(Files.exists(page.site.resolve("voices")));
        // UPLOAD accepts this folder and returns true, but the upload must fail and write nothing
        // outside the site.
        Messages.UserServerFolder = "../outside";
        assertTrue(applet.UPLOAD("hello"));
        page.awaitStatus(Messages.UploadError);
        assertFalse(Files.exists(folder.resolve("outside")));
    }

    @Test
    void oldUploadSendsTheWholeRecordingAtOnce() throws Exception {
        // With VoiceUrlContext given, the upload takes the path that sends the file whole.
        page.params.put("VoiceUrlContext", "voices/");
        RPApplet applet = page.start(60);
        byte[] mp3 = page.record(2.5);
        assertTrue(applet.UPLOAD("old"));
        page.awaitCall("addName(old.mp3)");
        assertArrayEquals(mp3, Files.readAllBytes(page.site.resolve("voices/old.mp3")));
    }

    @Test
    void webplayStreamsAVoiceFileFromTheSite() throws Exception {
        RPApplet applet = page.start(60);
        assertFalse(applet.WEBPLAY(""));
        assertEquals(Messages.SelectVoiceFile, applet.GET_CURRENT_STATUS_STR());
        Files.write(Files.createDirectories(page.site.resolve("voices")).resolve("hello.mp3"), page.record(2));
        assertTrue(applet.WEBPLAY("hello.mp3"));
        Page.await("the end of the voice file", () -> applet.vimasPlayer == null);
        assertEquals(Messages.Stopped, applet.GET_CURRENT_STATUS_STR());
        // The timer shows elapsed over total: 1 s into a 2 s file.
        assertTrue(page.calls.contains("setTimer_RP(00:01/00:02)"));
        assertEquals(2, Page.speakerSeconds(), 0.3);
    }

    @Test
    void voiceFileThatCannotBeHadIsReportedAndFreesTheApplet() throws Exception {
        RPApplet applet = page.start(60);
        // WEBPLAY returns true even when the file is missing; the failure shows only as
        // UnknownErr.
        assertTrue(applet.WEBPLAY("missing.mp3"));
        assertEquals(Messages.UnknownErr, applet.GET_CURRENT_STATUS_STR());
        Messages.VoiceUrlContext = "nowhere:";
        assertTrue(applet.WEBPLAY("hello.mp3"));
        assertEquals(Messages.UnknownErr, applet.GET_CURRENT_STATUS_STR());
        // A recording afterwards shows the failed plays left the applet free.
        page.record(0.5);
    }
}
