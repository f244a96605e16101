/*
 * Plays the browser page for RPApplet in tests, as its AppletStub and AppletContext, and as the
 * InterfaceApplet, whose methods record each call as text in calls. The constructor empties the
 * shared working folder, serves a site folder holding the library, and fills the parameters. start
 * does what init would after a passing licence, and the helpers write the microphone WAV, measure
 * the speaker WAV and poll for statuses and calls. Everything printed is also kept in output, for
 * the JavaScript statements and upload fields the tests look for.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The page a browser gives RPApplet in a test: its parameters, its codebase (a SiteServer on
 * a free local port that serves the audio library), its working folder, and, for
 * interfaceType 2, the InterfaceApplet, which keeps the calls the applet makes.
 */
public class Page extends Applet implements AppletStub, AppletContext {
    /**
     * Both come from environment variables; if one is unset, Paths.get throws and the class cannot
     * load.
     */
    static final Path microphone = Paths.get(System.getenv("RP_MICROPHONE"));
    static final Path speaker = Paths.get(System.getenv("RP_SPEAKER"));
    /**
     * Defaults copied when the class loads, so start can undo a test's SET_QUALITY.
     */
    static final int FREQUENCY = Messages.MpegFrequency;
    static final int BITRATE = Messages.MpegRecordBitrate;
    static final int BYTES_PER_SECOND = Messages.MpegBufferSizeFor1Second;
    /* what is printed: the JavaScript window's statements among it */
    static final StringBuffer output = new StringBuffer();
    static {
        // Each printed byte goes both to the real standard output and to output, one char per
        // byte. output is never cleared between tests, so a test that needs only new text marks
        // its length first.
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                output.append((char) b);
            }
        }, true));
    }

    /**
     * Read by getParameter, so a test can change a parameter before start or init.
     */
    final Map<String, String> params = new HashMap<>();
    /**
     * Synchronized because the applet's threads add calls while the test thread polls them.
     */
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    final Path site;
    final Path work;
    final SiteServer server;
    final URL codebase;
    final RPApplet applet = new RPApplet();

    Page(Path folder) throws IOException {
        site = Files.createDirectories(folder.resolve("site"));
        // one working folder for every test, emptied here: the JVM loads the library of a path
        // once, and a copy loaded from another path would keep a state of its own
        work = Paths.get(System.getProperty("site")).resolveSibling("work");
        if (Files.exists(work)) {
            try (Stream<Path> files = Files.walk(work)) {
                // Deepest paths first, so files and subfolders go before the folders holding them.
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
        Files.createDirectories(work);
        // The copy's size becomes DllLength below.
        Path library = Files.copy(Paths.get(System.getProperty("site"), "libRPAudio.so"), site.resolve("libRPAudio.so"));
        // Port 0 takes a free port; the ScriptUrl "upload" resolves against the codebase to this
        // server's /upload.
        server = new SiteServer(0, site.toString(), "/upload");
        codebase = new URL("http://localhost:" + server.port() + "/");
        // Type 2 sends statuses to getApplet("InterfaceApplet"), which is this page; PageTest
        // switches to 1 for the printed JavaScript path.
        params.put("interfaceType", "2");
        params.put("ScriptUrl", "upload");
        params.put("VoiceServerFolder", "/voices/");
        params.put("UserServerFolder", "voices");
        params.put("WorkingDir", work.toString());
        params.put("DllUrl", "libRPAudio.so");
        params.put("DllName", "libRPAudio.so");
        params.put("DllLength", String.valueOf(Files.size(library)));
        // The site holds no such file unless a test writes one, so init fails the licence; start
        // goes round it.
        params.put("KeyFile", "rpapplet.key");
        params.put("UserKey", "RPAppletUserKey1");
        applet.setStub(this);
    }

    /* what init() does once a licence key has passed: the key's time limit, the page link, the library */
    RPApplet start(int timeLimit) throws InterruptedException {
        // Statics are reset because they outlive each test.
        Messages.DllOk = false;
        Messages.MpegFrequency = FREQUENCY;
        Messages.MpegRecordBitrate = BITRATE;
        Messages.MpegBufferSizeFor1Second = BYTES_PER_SECOND;
        new Messages(applet);
        // With no key file this zeroes TimeLimit, so the wanted limit is set after it: 60 gives 0
        // hours, 1 minute, 0 seconds.
        Messages.setHTMLParameters();
        Messages.TimeLimit = timeLimit;
        Messages.RHOUR = timeLimit / 3600;
        Messages.RMIN = timeLimit / 60 % 60;
        Messages.RSEC = timeLimit % 60;
        applet.ias = new InterfaceConnector(applet);
        applet.nAudio = new NativeAudio(applet);
        applet.preLoader = new RPPreLoader(applet);
        applet.mainThread = new Thread(applet);
        applet.mainThread.start();
        // Waits for the library to load or fail, so tests can check DllOk at once.
        applet.preLoader.loaderThread.join();
        return applet;
    }

    void close() {
        // destroy leaves nAudio null, so this skips an applet already destroyed or never started.
        if (applet.nAudio != null) applet.destroy();
        if (applet.ias != null) applet.ias.shutdown();
        server.stop();
    }

    /* a 440 Hz sine, 16-bit mono at 22050 Hz, as the microphone */
    static void microphone(double seconds) throws IOException {
        // For example 1.5 s gives 33075 samples, 66150 data bytes.
        int samples = (int) (seconds * 22050);
        byte[] header = new WavHeader(2 * samples, 22050).getHeader();
        ByteBuffer wav = ByteBuffer.allocate(header.length + 2 * samples).order(ByteOrder.LITTLE_ENDIAN).put(header);
        // An amplitude of 10000 keeps the sine well inside the 16-bit range of ±32767.
        for (int i = 0; i < samples; i++) wav.putShort((short) (10000 * Math.sin(2 * Math.PI * 440 * i / 22050)));
        Files.write(microphone, wav.array());
    }

    /* seconds of sound the speaker played */
    static double speakerSeconds() throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(speaker)).order(ByteOrder.LITTLE_ENDIAN);
        // In a 44-byte WAV header, offset 40 holds the data size and 28 the bytes per second:
        // 88200 data bytes at 44100 bytes a second give 2.0 s.
        return wav.getInt(40) / (double) wav.getInt(28);
    }

    /* records the microphone until it runs out or the time limit stops it */
    byte[] record(double seconds) throws Exception {
        microphone(seconds);
        applet.RECORD();
        awaitStatus(Messages.Stopped);
        // Returns once the status is Stopped, by the microphone running out or by the time limit.
        return recording();
    }

    byte[] recording() throws IOException {
        return Files.readAllBytes(work.resolve("mp3buf.tmp"));
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("waited in vain for " + what);
            Thread.sleep(20);
        }
    }

    void awaitStatus(String status) throws InterruptedException {
        await("status " + status, () -> status.equals(applet.GET_CURRENT_STATUS_STR()));
    }

    void awaitCall(String call) throws InterruptedException {
        await(call, () -> calls.contains(call));
    }

    /* AppletStub and AppletContext */
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return codebase; }
    public URL getCodeBase() { return codebase; }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }
    /**
     * Only the name "InterfaceApplet" resolves, to this page.
     */
    public Applet getApplet(String name) { return name.equals("InterfaceApplet") ? this : null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(List.of(applet, this)); }
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }

    /* InterfaceApplet */
    public void setStatus_RP(String number, String text) { calls.add("setStatus_RP(" + number + "," + text + ")"); }
    public void report_RP(String flag, String text) { calls.add("report_RP(" + flag + "," + text + ")"); }
    public void setTimer_RP(String text) { calls.add("setTimer_RP(" + text + ")"); }
    public void addName(String name) { calls.add("addName(" + name + ")"); }
    public void confirmRecord(String number, String text) { calls.add("confirmRecord(" + number + "," + text + ")"); }
}
