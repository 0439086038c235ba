package org.lanreno.util;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Configures log4j once: the console and a log file in the tmp dir named after the application.
 */
public class LanrenoLogger
{
    private static boolean initialized = false;

    /**
     * Configures logging on the first call and returns the logger of the class.
     */
    public static synchronized Logger initializeLogger(String appName, String className)
    {
        if (!initialized) {
            initialized = true;
            Logger root = Logger.getRootLogger();
            PatternLayout layout = new PatternLayout("%d{HH:mm:ss} %-5p %c{1} - %m%n");
            root.addAppender(new ConsoleAppender(layout));
            root.setLevel(Level.INFO);
            try {
                Config config = Config.getInstance();
                if (config != null)
                    root.addAppender(new FileAppender(layout, config.getTmpDir() + config.getSlash() + appName + ".log"));
            } catch (Exception ex) {
                root.error("", ex);
            }
        }
        return getLogger(className);
    }

    public static Logger getLogger(String className)
    {
        return Logger.getLogger(className);
    }
}
