/*
 * Runs the app once under HostTestRunner with native graphics, first applying the device
 * qualifiers from the qualifiers property if it is set. It then reads the actions property, splits
 * it on semicolons and hands each action to the Host. After the launch and after each action,
 * report saves a numbered screenshot and prints the top activity, the shown texts, any new toast
 * and the intents sent outside the app. The launch is step 0 and each action adds one.
 */
package host;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app from its launcher under the host, then the user's actions given as
 * -Dactions="ACTION;ACTION..." (tap:TEXT, tap:id/NAME, type:ID=TEXT, search:ID, back, menu,
 * wait:SECONDS). After each it prints the top screen and the texts it shows, and saves the screen
 * as target/screens/NN.png. -Dqualifiers (for example sw720dp-w720dp-h1280dp) picks the device.
 */
@RunWith(HostTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String qualifiers = System.getProperty("qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        Host host = new Host().launch();
        report(host, 0, "start");
        String actions = System.getProperty("actions", "");
        int step = 0;
        // "".split(";") gives one empty string, which would reach the default branch and throw, so
        // an unset property gives no actions instead.
        for (String action : actions.isEmpty() ? new String[0] : actions.split(";")) {
            String name = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
            // For "tap:id/NAME" the name is "tap" and the arg is "id/NAME". For "back" the arg is
            // "". Only the leading colon is removed, so any later colons stay in the arg.
            String arg = action.substring(name.length()).replaceFirst("^:", "");
            switch (name) {
                case "tap":
                    host.tap(arg);
                    break;
                case "type":
                    // Splits at the first '=', so "q=a=b" types "a=b" into "q". An arg without '='
                    // makes substring(0, -1) throw.
                    host.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                    break;
                case "search":
                    host.search(arg);
                    break;
                case "back":
                    host.back();
                    break;
                case "menu":
                    host.menuKey();
                    break;
                case "wait":
                    // The condition is never true, so the whole wait runs out: "wait:3" waits 3000
                    // ms. A non-numeric arg throws NumberFormatException.
                    host.waitFor(() -> false, Long.parseLong(arg) * 1000);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown action " + action);
            }
            report(host, ++step, action);
        }
    }

    /**
     * Static so it survives between report calls. A toast is printed only when its text differs
     * from the one seen at the previous report, so the same text twice in a row prints once.
     */
    private static String lastToast;

    private static void report(Host host, int step, String action) throws Exception {
        Activity top = host.top();
        // %02d pads to two digits, so step 3 is saved as 03.png.
        File png = new File(String.format("target/screens/%02d.png", step));
        host.screenshot(png);
        System.out.println("== " + step + " " + action + " -> " + (top == null ? "(no screen: the app closed)" : top.getClass().getSimpleName()));
        System.out.println("   texts: " + host.texts());
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("   toast: " + toast);
        }
        lastToast = toast;
        if (!host.externalIntents.isEmpty()) {
            System.out.println("   started outside the app: " + host.externalIntents);
        }
        System.out.println("   screen: " + png);
    }
}
