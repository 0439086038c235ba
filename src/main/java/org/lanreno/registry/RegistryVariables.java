package org.lanreno.registry;

import java.io.File;

/**
 * Checks the paths of the programs the services run.
 */
public class RegistryVariables
{
    public static String verifyPaup(String path)
    {
        return verifyExecutable("paup", path);
    }

    public static String verifyPython(String path)
    {
        return verifyExecutable("python", path);
    }

    public static String verifyRaxml(String path)
    {
        return verifyExecutable("raxml", path);
    }

    /** @return null when the path names an existing executable file, else the message to show */
    private static String verifyExecutable(String program, String path)
    {
        File f = new File(path);
        if (f.isFile() && f.canExecute())
            return null;
        return "The " + program + " location " + path + " is not an existing executable file.";
    }
}
