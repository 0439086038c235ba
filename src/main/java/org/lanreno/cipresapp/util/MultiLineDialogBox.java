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
                JScrollPane scroll = new JScrollPane(text);
                scroll.setBorder(null);
                if (text.getPreferredSize().height > 400 || text.getPreferredSize().width > 700)
                    scroll.setPreferredSize(new java.awt.Dimension(700, 400));
                JOptionPane.showMessageDialog(null, scroll, "LANRENO", JOptionPane.INFORMATION_MESSAGE);
            }
        };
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
