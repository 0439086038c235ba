package org.lanreno.communication;

import java.io.File;
import java.nio.file.Files;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;

/**
 * CORBA helpers.
 */
public class Util
{
    /**
     * @return the object whose IOR the file holds; null when the file holds none
     */
    public static org.omg.CORBA.Object fileToObjectRef(File file, ORB orb)
    {
        try {
            String ior = new String(Files.readAllBytes(file.toPath())).trim();
            if (!ior.startsWith("IOR:"))
                return null;
            return orb.string_to_object(ior);
        } catch (java.io.IOException ex) {
            return null;
        } catch (BAD_PARAM ex) {
            return null;
        }
    }
}
