/*
 * Stand-in for the browser's JavaScript window (netscape.javascript.JSObject).
 * getWindow returns a window whose eval prints the statement the page would run.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {
    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object eval(String statement) {
        System.out.println("JS: " + statement);
        // Always null, unlike the browser's JSObject, whose eval returns the statement's result.
        return null;
    }
}
