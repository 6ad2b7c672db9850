/* Stands in for the BrowserLauncher library: hands a URL to the desktop's browser. */
package edu.stanford.ejalbert;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BrowserLauncher {

    /**
     * Opens url with java.awt.Desktop where it can browse, else with the command in $BROWSER,
     * else with xdg-open; throws IOException when none of them starts.
     */
    public static void openURL(String url) throws IOException {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (Exception ex) {
            // fall through to the commands below
        }
        String browser = System.getenv("BROWSER");
        if (browser != null && browser.trim().length() > 0) {
            List cmd = new ArrayList(Arrays.asList(browser.trim().split("\\s+")));
            cmd.add(url);
            try {
                new ProcessBuilder(cmd).start();
                return;
            } catch (IOException ex) {
                // fall through to xdg-open
            }
        }
        new ProcessBuilder(new String[] {"xdg-open", url}).start();
    }
}
