package org.lanreno.util.misc;

import java.io.FileWriter;
import java.io.Writer;

import org.exolab.castor.xml.Marshaller;

/**
 * Writes objects as XML.
 */
public class XmlHelper
{
    /** Marshals the object with Castor to the file, ending in a newline. */
    public static void serializeObjectToFile(Object obj, String fileName) throws Exception
    {
        Writer w = new FileWriter(fileName);
        try {
            Marshaller.marshal(obj, w);
            w.write("\n");
        } finally {
            w.close();
        }
    }
}
