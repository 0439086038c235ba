package org.lanreno.guigen;

import java.util.Observable;
import java.util.Observer;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A window of status lines. Every argument it is told of is passed on to its own observers; each
 * String is also shown, and the first one opens the window.
 */
public class StatusWindow extends Observable implements Observer
{
    private final JFrame frame;
    private final JTextArea text = new JTextArea(16, 60);

    public StatusWindow(String name)
    {
        frame = new JFrame(name + " status");
        text.setEditable(false);
        text.setLineWrap(true);
        frame.getContentPane().add(new JScrollPane(text));
        frame.pack();
    }

    public void update(Observable o, Object arg)
    {
        if (arg instanceof String) {
            final String line = (String) arg;
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    text.append(line + "\n");
                    if (!frame.isVisible())
                        frame.setVisible(true);
                }
            });
        }
        setChanged();
        notifyObservers(arg);
    }

    /** Closes the window. */
    public void dispose()
    {
        frame.dispose();
    }
}
