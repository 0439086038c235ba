/*
 * Shows a message as wrapped, read-only text in a scroll pane inside a modal information dialog,
 * always building and showing it on the event dispatch thread.
 */
package org.lanreno.cipresapp.util;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A modal message dialog whose text may run over many lines.
 */
public class MultiLineDialogBox
{
    /** Shows the message and waits until it is closed; callable from any thread. */
    public static void showDialog(final String message)
    {
        Runnable show = new Runnable() {
            public void run()
            {
                JTextArea text = new JTextArea(message);
                text.setEditable(false);
                text.setOpaque(false);
                text.setLineWrap(true);
                text.setWrapStyleWord(true);
                // Fixing the width at 500 lets the wrapping text area work out its preferred
                // height for that width.
                text.setSize(new java.awt.Dimension(500, Short.MAX_VALUE));
                JScrollPane scroll = new JScrollPane(text);
                scroll.setBorder(null);
                // Caps the height at 400 so long messages scroll; e.g. a 120-pixel text gets a
                // 125-pixel pane.
                scroll.setPreferredSize(new java.awt.Dimension(520, Math.min(400, text.getPreferredSize().height + 5)));
                JOptionPane.showMessageDialog(null, scroll, "LANRENO", JOptionPane.INFORMATION_MESSAGE);
            }
        };
        // Runs inline on the event thread, where invokeAndWait would throw.
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(show);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
