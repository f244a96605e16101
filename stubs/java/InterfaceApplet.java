/*
 * Stand-in for the page's InterfaceApplet (interfaceType 2): RPApplet calls its
 * methods through InterfaceConnector; each prints what it is given.
 */
import java.applet.Applet;

public class InterfaceApplet extends Applet {
    private static void print(String call) {
        System.out.println("InterfaceApplet." + call);
    }

    public void setStatus_RP(String number, String text) { print("setStatus_RP(" + number + ", " + text + ")"); }
    public void report_RP(String flag, String text) { print("report_RP(" + flag + ", " + text + ")"); }
    public void setRecordLevel(String level) { print("setRecordLevel(" + level + ")"); }
    public void setTimer_RP(String text) { print("setTimer_RP(" + text + ")"); }
    public void addName(String name) { print("addName(" + name + ")"); }
    public void setFilename(String name) { print("setFilename(" + name + ")"); }
    public void confirmOpen(String number, String text) { print("confirmOpen(" + number + ", " + text + ")"); }
    public void confirmRecord(String number, String text) { print("confirmRecord(" + number + ", " + text + ")"); }
}
