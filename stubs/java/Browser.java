/*
 * Stand-in for the browser and its Java plug-in (the start). It reads the page at a URL,
 * gives each <applet> its <param>s, its codebase (the page's folder) and an AppletContext
 * whose getApplet(name) finds the page's applets, shows them in a window, calls init() and
 * start(), then takes lines from standard input such as "RECORD" or "UPLOAD hello" and
 * calls the public method of that name of the page's first applet with those arguments,
 * as the page's JavaScript would, printing what it returns. At the end of input it calls
 * stop() and destroy().   Usage: java Browser <page URL>
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Browser implements AppletContext {
    private static final Pattern APPLET = Pattern.compile("<applet\\s([^>]*)>(.*?)</applet>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern PARAM = Pattern.compile("<param\\s([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");
    private final Map<String, Applet> applets = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        URL page = new URL(args[0]);
        String html = new String(page.openStream().readAllBytes(), StandardCharsets.UTF_8);
        Browser browser = new Browser();
        Frame window = new Frame(page.toString());
        window.setLayout(new FlowLayout());
        Matcher tag = APPLET.matcher(html);
        while (tag.find()) {
            Map<String, String> attributes = attributes(tag.group(1));
            Map<String, String> params = new HashMap<>();
            Matcher param = PARAM.matcher(tag.group(2));
            while (param.find()) {
                Map<String, String> p = attributes(param.group(1));
                params.put(p.get("name").toLowerCase(), p.get("value"));
            }
            URL codebase = new URL(page, attributes.getOrDefault("codebase", "./"));
            Applet applet = (Applet) Class.forName(attributes.get("code").replaceAll("\\.class$", "")).getDeclaredConstructor().newInstance();
            applet.setStub(new AppletStub() {
                // Always true here, whereas a real applet's stub is active only from just before
                // start until just before stop.
                public boolean isActive() { return true; }
                public URL getDocumentBase() { return page; }
                public URL getCodeBase() { return codebase; }
                public String getParameter(String name) { return params.get(name.toLowerCase()); }
                public AppletContext getAppletContext() { return browser; }
                public void appletResize(int width, int height) { applet.setSize(width, height); }
            });
            applet.setSize(Integer.parseInt(attributes.getOrDefault("width", "100")), Integer.parseInt(attributes.getOrDefault("height", "100")));
            window.add(applet);
            browser.applets.put(attributes.getOrDefault("name", attributes.get("code")), applet);
        }
        window.pack();
        window.setVisible(true);
        browser.each("init");
        browser.each("start");
        Applet first = browser.applets.values().iterator().next();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) call(first, line.trim().split("\\s+"));
        }
        browser.each("stop");
        browser.each("destroy");
        window.dispose();
        System.exit(0);
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new HashMap<>();
        Matcher attribute = ATTRIBUTE.matcher(text);
        while (attribute.find()) attributes.put(attribute.group(1).toLowerCase(), attribute.group(2));
        return attributes;
    }

    private void each(String method) {
        for (Applet applet : applets.values()) call(applet, new String[] {method});
    }

    /* calls the applet's public method words[0] with the other words as its arguments */
    private static void call(Applet applet, String[] words) {
        for (Method method : applet.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(words[0]) || types.length != words.length - 1) continue;
            try {
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String word = words[i + 1];
                    args[i] = types[i] == int.class ? (Object) Integer.valueOf(word) : types[i] == boolean.class ? (Object) Boolean.valueOf(word) : word;
                }
                Object result = method.invoke(applet, args);
                System.out.println(String.join(" ", words) + " -> " + (method.getReturnType() == void.class ? "done" : result));
            } catch (Throwable t) {
                System.out.println(String.join(" ", words) + " -> " + (t.getCause() != null ? t.getCause() : t));
            }
            try {
                Thread.sleep(500); // time for the page's calls that this one started
            } catch (InterruptedException e) {
            }
            return;
        }
        System.out.println(words[0] + ": no public method of " + applet.getClass().getName() + " takes " + (words.length - 1) + " argument(s)");
    }

    public Applet getApplet(String name) { return applets.get(name); }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(applets.values()); }
    /**
     * getAudioClip and getImage give null here, where a browser would load the clip or image.
     */
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    /**
     * showDocument only prints the URL; a browser would open it.
     */
    public void showDocument(URL url) { System.out.println("showDocument " + url); }
    public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }
    public void showStatus(String status) { System.out.println("showStatus " + status); }
    /**
     * setStream drops the stream and getStream gives null, unlike a browser's context, which keeps
     * streams by key.
     */
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
