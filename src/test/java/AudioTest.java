/*
 * JUnit tests that drive RPApplet on a Page: each starts the applet with a time limit, feeds a WAV
 * file as the microphone, records into mp3buf.tmp and checks the MPEG header bytes and the WAV the
 * speaker wrote. Durations are measured in bytes against MpegBufferSizeFor1Second.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class AudioTest extends OnPage {
    /**
     * Reads, through the applet's own ReadFile, the version file the library installation leaves
     * in the working folder.
     */
    private String versionFile() {
        return page.applet.ReadFile(page.work.resolve(Messages.DllVerFile).toString());
    }

    /**
     * Bytes over bytes per second: at the default 4000 bytes a second, 6000 bytes give 1.5 s.
     */
    private double recordedSeconds() throws Exception {
        return page.recording().length / (double) Messages.MpegBufferSizeFor1Second;
    }

    @Test
    void installsAndLoadsTheLibrary() throws Exception {
        page.start(60);
        assertTrue(Messages.DllOk);
        assertEquals(String.valueOf(Messages.DllVer), versionFile());
    }

    @Test
    void localCopyOfAnotherVersionIsReinstalled() throws Exception {
        // A local library with version file "1", not DllVer, must be replaced, and the file
        // rewritten to DllVer.
        Files.copy(page.site.resolve("libRPAudio.so"), page.work.resolve("libRPAudio.so"));
        Files.writeString(page.work.resolve(Messages.DllVerFile), "1");
        page.start(60);
        assertTrue(Messages.DllOk);
        assertEquals(String.valueOf(Messages.DllVer), versionFile());
    }

    @Test
    void libraryThatCannotBeHadIsReported() throws Exception {
        page.params.put("DllUrl", "missing.so");
        page.start(60);
        assertFalse(Messages.DllOk);
        assertEquals(Messages.LoadDllError, page.applet.GET_CURRENT_STATUS_STR());
    }

    @Test
    void recordsThenPlaysBack() throws Exception {
        RPApplet applet = page.start(60);
        assertFalse(applet.PLAYBACK());
        assertEquals(Messages.RecBeforePlay, applet.GET_CURRENT_STATUS_STR());
        byte[] mp3 = page.record(1.5);
        // The top 11 bits of an MPEG audio frame header are all ones, so the first byte is 0xFF
        // and the second's top three bits are set.
        assertEquals(0xFFE0, (mp3[0] & 0xFF) << 8 | mp3[1] & 0xE0);
        assertEquals(1.5, recordedSeconds(), 0.3);
        // With a recording present, RECORD returns true but only asks the page through
        // confirmRecord, with msg16 and the Overwrite text; it does not record.
        assertTrue(applet.RECORD());
        page.awaitCall("confirmRecord(16," + Messages.Overwrite + ")");
        assertFalse(applet.nAudio.isRec());
        assertTrue(applet.PLAYBACK());
        Page.await("the end of the playback", () -> !applet.nAudio.isPlay());
        assertEquals(Messages.Stopped, applet.GET_CURRENT_STATUS_STR());
        assertEquals(1.5, Page.speakerSeconds(), 0.3);
    }

    @Test
    void pauseHoldsTheTimeAndStopEnds() throws Exception {
        RPApplet applet = page.start(60);
        Page.microphone(5);
        applet.RECORD();
        Thread.sleep(1000);
        applet.PAUSE();
        assertEquals(Messages.Paused, applet.GET_CURRENT_STATUS_STR());
        Thread.sleep(1500);
        applet.PAUSE();
        assertEquals(Messages.Recording, applet.GET_CURRENT_STATUS_STR());
        Thread.sleep(1000);
        assertTrue(applet.STOP_RP());
        page.awaitStatus(Messages.Stopped);
        // One second before the pause and one after it: the 1.5 s of pause must not be recorded.
        assertEquals(2, recordedSeconds(), 0.4);
        applet.PLAYBACK();
        Thread.sleep(700);
        applet.stop();
        assertFalse(applet.nAudio.isPlay());
        assertEquals(0.7, Page.speakerSeconds(), 0.4);
    }

    @Test
    void recordingStopsAtTheTimeLimit() throws Exception {
        page.start(1);
        page.record(5);
        assertEquals(1, recordedSeconds(), 0.4);
    }

    @Test
    void missingMicrophoneIsReported() throws Exception {
        RPApplet applet = page.start(60);
        Files.deleteIfExists(Page.microphone);
        applet.RECORD();
        page.awaitStatus(Messages.Stopped);
        Page.await("the report", () -> page.calls.stream().anyMatch(c -> c.startsWith("report_RP(0,No microphone")));
    }

    @Test
    void qualityChangesTheNextRecordingUnlessTheLibraryLacksIt() throws Exception {
        RPApplet applet = page.start(60);
        assertTrue(applet.SET_QUALITY(Messages.MpegFrequency, 64));
        // The top four bits of the third header byte are the bitrate index; in MPEG-2 layer III
        // index 8 is 64 kbps.
        assertEquals(8, page.record(1)[2] >> 4 & 15); // 64 kbps in MPEG-2 layer III
        assertTrue(applet.SET_QUALITY(12345, 64));
        // SET_QUALITY returns true even for a rate it cannot use; the refusal arrives as a report,
        // and the 64 kbps still applies.
        page.awaitCall("report_RP(0,Frequency 12345 is not supported)");
        byte[] mp3 = page.record(1);
        // 0xF3 is 11110011 in binary: the sync bits, version bits 10 for MPEG-2, layer bits 01 for
        // layer III, and a protection bit of 1.
        assertEquals(0xF3, mp3[1] & 0xFF); // MPEG-2 layer III: still 22050 Hz
        assertEquals(8, mp3[2] >> 4 & 15);
    }
}
