/*
 * Opens a URL with the desktop browse action, falling back to running xdg-open, and reports any
 * failure in a modal dialog.
 */
package org.lanreno.cipresapp.util;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens pages in the system browser.
 */
public class BrowserControl
{
    public static void displayURL(String url)
    {
        try {
            // getDesktop throws when the desktop is unsupported, so that check must come first.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                Desktop.getDesktop().browse(new URI(url));
            else
                new ProcessBuilder("xdg-open", url).start();
        } catch (Exception ex) {
            MultiLineDialogBox.showDialog("The page " + url + " could not be opened: " + ex.getMessage());
        }
    }
}
