package org.lanreno.testutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.lanreno.communication.Facilitator;
import org.lanreno.stubs.ServiceHost;

/**
 * Test helpers: the stand-in services in this JVM, component lookup and a watcher that closes
 * message dialogs and keeps their text.
 */
public class Gui
{
    private static ServiceHost host;

    /** Starts the stand-in services and the Facilitator, once per JVM. */
    public static synchronized void startServices() throws Exception
    {
        if (host == null) {
            host = ServiceHost.start(new String[0]);
            Facilitator.initialize("test");
        }
    }

    public static <T extends Component> List<T> find(Container root, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Container)
                found.addAll(find((Container) c, type));
        }
        return found;
    }

    public static AbstractButton button(Container root, String text)
    {
        for (AbstractButton b : find(root, AbstractButton.class))
            if (text.equals(b.getText()))
                return b;
        throw new AssertionError("no button " + text);
    }

    /** Clicks on the event thread without waiting for the click's work. */
    public static void click(final AbstractButton b)
    {
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Picks the file in the dialog's file chooser; false when the dialog holds none. */
    public static boolean chooseFile(JDialog d, final File file)
    {
        if (find(d, JFileChooser.class).isEmpty())
            return false;
        final JFileChooser chooser = find(d, JFileChooser.class).get(0);
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        return true;
    }

    public static void waitFor(BooleanSupplier condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    /**
     * Offers each dialog that shows to the handler, if there is one; a message dialog (a
     * JOptionPane) the handler does not take is closed, its text kept.
     */
    public static class DialogWatcher implements AutoCloseable
    {
        public final List<String> texts = new ArrayList<String>();
        private final Predicate<JDialog> handler;
        private final List<Window> seen = new ArrayList<Window>();
        private volatile boolean running = true;

        public DialogWatcher()
        {
            this(null);
        }

        public DialogWatcher(Predicate<JDialog> handler)
        {
            this.handler = handler;
            Thread t = new Thread(this::watch);
            t.setDaemon(true);
            t.start();
        }

        private void watch()
        {
            while (running && !Thread.currentThread().isInterrupted()) {
                for (Window w : Window.getWindows()) {
                    if (!(w instanceof JDialog) || !w.isShowing() || seen.contains(w))
                        continue;
                    JDialog d = (JDialog) w;
                    seen.add(w);
                    // act as a person would, not at once: a modal dialog shown off the event
                    // thread and hidden the moment it shows may never return from its show()
                    pause(300);
                    if (handler != null && handler.test(d))
                        continue;
                    if (!find(d, JOptionPane.class).isEmpty()) {
                        StringBuffer sb = new StringBuffer();
                        for (JTextComponent text : find(d, JTextComponent.class))
                            sb.append(text.getText()).append('\n');
                        for (JLabel label : find(d, JLabel.class))
                            sb.append(label.getText()).append('\n');
                        synchronized (texts) {
                            texts.add(sb.toString());
                        }
                        SwingUtilities.invokeLater(d::dispose);
                    }
                }
                pause(50);
            }
        }

        private static void pause(long millis)
        {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }

        public String all()
        {
            synchronized (texts) {
                return String.join("\n", texts);
            }
        }

        public void close()
        {
            running = false;
        }
    }
}
