package org.lanreno.communication;

import java.io.File;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.lanreno.LanrenoIDL.api1.Registry;
import org.lanreno.LanrenoIDL.api1.RegistryHelper;
import org.lanreno.util.Config;
import org.lanreno.util.LanrenoLogger;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * Holds the application's ORB, with its root POA active so callbacks are served, and the
 * service registry, the object whose IOR the configured file holds.
 */
public class Facilitator
{
    static Logger logger = LanrenoLogger.getLogger(Facilitator.class.getName());

    private static Facilitator instance;

    private final ORB orb;
    private final Registry registry;

    private Facilitator(String[] args, Properties props) throws Exception
    {
        orb = initOrb(args, props);
        try {
            POA rootPoa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
            rootPoa.the_POAManager().activate();
            File iorFile = new File(Config.getInstance().getRegistryIorFile());
            org.omg.CORBA.Object ref = Util.fileToObjectRef(iorFile, orb);
            if (ref == null)
                throw new Exception("no registry IOR in " + iorFile.getAbsolutePath());
            if (ref._non_existent())
                throw new Exception("the registry in " + iorFile.getAbsolutePath() + " does not exist");
            registry = RegistryHelper.narrow(ref);
        } catch (Exception ex) {
            orb.shutdown(false);
            throw ex;
        }
    }

    /**
     * Starts an ORB listening on the configured host.
     *
     * @param args ORB arguments, may be null
     * @param props ORB properties, may be null
     */
    public static ORB initOrb(String[] args, Properties props)
    {
        System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
        Properties p = new Properties();
        p.setProperty("com.sun.corba.ee.ORBServerHost", Config.getInstance().getOrbHost());
        // give up on a peer that cannot be reached after about three seconds, not minutes
        p.setProperty("com.sun.corba.ee.transport.ORBTCPConnectTimeouts", "100:3000:100:1000");
        if (props != null)
            p.putAll(props);
        return ORB.init(args == null ? new String[0] : args, p);
    }

    public static void initialize(String appName) throws Exception
    {
        initialize(appName, null, null);
    }

    /**
     * Initializes the ORB and finds the registry; a second call does nothing.
     */
    public static synchronized void initialize(String appName, String[] args, Properties props) throws Exception
    {
        if (instance == null) {
            LanrenoLogger.initializeLogger(appName, Facilitator.class.getName());
            instance = new Facilitator(args, props);
        }
    }

    /**
     * Initializes as {@link #initialize(String, String[], Properties)} does.
     *
     * @return false, after telling the user why, when the registry cannot be reached
     */
    public static boolean initializeAndConfigure(String appName, String[] args, Properties props)
    {
        try {
            initialize(appName, args, props);
            return true;
        } catch (Exception ex) {
            logger.error("", ex);
            String msg = "The service registry cannot be reached (" + ex.getMessage() + ").\n"
                    + "Start the analysis services first, from the application folder:\n"
                    + "    mvn -q compile exec:exec -Dexec.mainClass=org.lanreno.stubs.ServiceHost\n"
                    + "The registry's IOR is read from " + Config.getInstance().getRegistryIorFile();
            System.err.println(msg);
            JOptionPane.showMessageDialog(null, msg, "LANRENO", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    public static Facilitator getInstance()
    {
        return instance;
    }

    public ORB getORB()
    {
        return orb;
    }

    public Registry getRegistry()
    {
        return registry;
    }
}
