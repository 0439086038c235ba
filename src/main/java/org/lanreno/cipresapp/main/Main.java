package org.lanreno.cipresapp.main;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.lanreno.cipresapp.util.LookFeel;
import org.lanreno.communication.Facilitator;
import org.lanreno.util.LanrenoLogger;
import org.lanreno.util.Config;

/**
 *  Main class for executing LANRENO
 */
public class Main
{
    private static final String APPLICATION_NAME = "lanreno.application";
    /**
     * The logger is initialized under the application name in the static initializer, before any
     * other code in this class logs.
     */
    private static Logger logger = LanrenoLogger.initializeLogger(APPLICATION_NAME, Main.class.getName());

    /**
     * When false, the frame keeps the size UiHome gave it, and validate only lays out the
     * components.
     */
    boolean packFrame = false;

    /**
     * Construct the application
     * 
     * @param args - Command line arguments
     */
    public Main(String[] args)
    {
        UiHome frame;
        // A null args array selects the configuration-required frame. An array from the command
        // line is never null, even when it is empty.
        if (args == null)
            frame = new UiHome();
        else
            frame = new UiHome(args);

        // Pack or validate based on package frame expression
        if (packFrame)
            frame.pack();
        else
            frame.validate();

        // Center the window on the screen
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = frame.getSize();
        // The size is clamped to the screen so the centring offsets cannot go negative. For
        // example, a 1024x700 frame on a 1280x800 screen is placed at (128, 50).
        if (frameSize.height > screenSize.height)
        {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width)
        {
            frameSize.width = screenSize.width;
        }
        frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);

        frame.setVisible(true);

        Config config = Config.getInstance();
        // The configuration hint appears only in configuration-required mode.
        if (args == null && (config.isPaupUsed() || config.isPythonUsed() || config.isRaxmlUsed()))
        {
            JOptionPane.showMessageDialog(frame, "Select 'Set Preferences' from the 'Tools' menu to configure Lanreno.",
                "Lanreno Configuration Required", JOptionPane.PLAIN_MESSAGE);
        }
    }

    /**
     * Main method for launching the application from the command line.
     * 
     * @param args - Command line arguments
     */
    public static void main(String[] args)
    {
        // display splash screen
        try
        {
            SplashWindow splash = new SplashWindow("splash.jpg", new Frame(), 2000);
            // The main thread sleeps as long as the splash lifetime, so startup waits about 2
            // seconds.
            Thread.sleep(2000);
            splash.dispose();
            splash = null;
        }
        catch (Exception e)
        {
            // A splash failure is printed and startup continues.
            e.printStackTrace();
        }

        try
        {
            // Set the look and feel of the entire program here.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            // The colour scheme is applied after the system look and feel, so it overrides that
            // look and feel's defaults.
            LookFeel.setColorScheme();

            Config config = Config.getInstance();
            if (config == null)
            {
                System.exit(-1);
            }

            // A false result ends the program with status 0 rather than -1.
            if (!Facilitator.initializeAndConfigure(APPLICATION_NAME, args, null)) {
                System.exit(0);
            }

            // finally we can run the application
            new Main(args);

        }
        catch (Exception e)
        {
            logger.fatal("", e);
            System.exit(-1);
        }
    }
}
