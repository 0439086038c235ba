package org.lanreno.cipresapp.util;

/**
 * The session script being recorded: one command a line, each ended by ";".
 */
public class Scripting
{
    private static boolean createSessionScript = false;
    private static StringBuffer sessionScript = new StringBuffer();

    /** Empties the script. */
    public static synchronized void initializeSessionScript()
    {
        sessionScript = new StringBuffer();
    }

    /**
     * Turns recording on or off; when on, startCommand becomes the next line.
     */
    public static synchronized void setCreateSessionScript(boolean on, String startCommand)
    {
        createSessionScript = on;
        if (on && startCommand != null && startCommand.length() > 0)
            scriptAppend(startCommand);
    }

    public static synchronized boolean isCreateSessionScript()
    {
        return createSessionScript;
    }

    /** While recording, appends the text, then ";", then a newline. */
    public static synchronized void scriptAppend(String text)
    {
        if (createSessionScript)
            sessionScript.append(text).append(";\n");
    }

    public static synchronized String getSessionScript()
    {
        return sessionScript.toString();
    }
}
