/*
 * Plays a voice file fetched from a URL: startPlay derives the frame count and playing time into
 * Messages from the content length, then hands the stream to a Loader that fills a
 * ConcreteDataLine, which the RPApplet's native audio plays. Failures set an error status and ask
 * the RPApplet to stop the player. stopPlay closes the loader's stream, then shutdown clears every
 * reference, protocol included, so nothing that reports status should run afterwards.
 */
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

class VimasPlayer {
    private final boolean DEBUG = true;
    RPApplet protocol;
    Loader loader;
    DataLine encStream;
    NativeAudio nativePlayer;
    private URL url;
    private URLConnection urlConn;
    InputStream is;

    /**
     * Synchronized so calls on one player cannot interleave; a malformed URL skips the connection
     * block via errorCode.
     */
    public synchronized void startPlay(String voiceFileDirect, String voiceFileName) {
        int errorCode = 0;
        String voiceURLName = voiceFileDirect + voiceFileName;
        try {
            System.gc();
            System.out.println("Start downloading file " + voiceURLName);
            url = new URL(voiceURLName);
        }
        catch (MalformedURLException ex) {
            System.out.println("URL Expression error");
            errorCode = 1;
        }
        try {
            // Class.forName throws rather than returning null when the class is absent, so the
            // assertions run only where that engine exists.
            if (Class.forName("com.ms.security.PolicyEngine") != null) {
                PolicyEngine.assertPermission(PermissionID.SYSSTREAMS);
                PolicyEngine.assertPermission(PermissionID.USERFILEIO);
                PolicyEngine.assertPermission(PermissionID.SECURITY);
            }
        } catch (ClassNotFoundException cex) {
            cex.printStackTrace();
        }
        if (errorCode == 0) try {
            urlConn = url.openConnection();
            urlConn.setUseCaches(false);
            is = urlConn.getInputStream();
            Messages.VoiceUrlLength = urlConn.getContentLength();
            // An unknown length of -1 is only printed; playback still proceeds.
            if (Messages.VoiceUrlLength < 0) {
                System.out.println("ERROR! Messages.VoiceUrlLength=" + Messages.VoiceUrlLength);
            }
            // Example: a TotalTime of 3725 seconds gives PSEC 5, PMIN 2 and PHOUR 1; TotalFrames
            // truncates any partial frame.
            Messages.TotalFrames = (int) ((double) Messages.VoiceUrlLength / Messages.EncFrameSize);
            Messages.TotalTime = Messages.TotalFrames * Messages.SecPerFrame;
            Messages.PSEC = (int) Messages.TotalTime % 60;
            Messages.PMIN = (int) (Messages.TotalTime / 60.) % 60;
            Messages.PHOUR = (int) (Messages.TotalTime / 3600.);
            if (errorCode == 0) {
                // The line is sized to the whole file and reset before the Loader writes into it;
                // playback reads the same line.
                encStream = new ConcreteDataLine(this, 0, Messages.VoiceUrlLength);
                encStream.reset();
                loader = new Loader(this, is, encStream, false);
                System.out.println("StartPlay");
                protocol.nAudio.jStreamPlay(encStream);
            }
        }
        catch (IOException ex) {
            System.out.print("IO Error in URL stream");
            errorCode = 1;
        } catch (InterruptedException ex) {
            System.out.print("Interrupted exception");
            errorCode = 1;
        }
        if (errorCode != 0) {
            protocol.setStatus(Messages.err1, Messages.UnknownErr);
            protocol.stopVimasPlayer();
        }
    }

    public void stopPlay() {
        if (loader != null) {
            try {
                // Close failures are ignored so the rest of the stop still runs.
                if (loader.inputStream != null) {
                    loader.inputStream.close();
                    loader.inputStream = null;
                }
            } catch (Exception ex) {
            }
            loader = null;
        }
        shutdown();
    }

    public VimasPlayer(RPApplet protocol) {
        this.protocol = protocol;
        loader = null;
    }

    public DataLine getDataLine() {
        return encStream;
    }

    public void setDataLine(DataLine voiceBuffer) {
        encStream = voiceBuffer;
    }

    public void shutdown() {
        is = null;
        loader = null;
        nativePlayer = null;
        protocol = null;
        urlConn = null;
    }
}
