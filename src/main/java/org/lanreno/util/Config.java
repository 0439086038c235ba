package org.lanreno.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The application's settings: folders under the application root, the user's preferences (kept
 * in a properties file, saved at once by each setter) and where the service registry is found.
 * The settings file is the system property <code>lanreno.settings</code>, by default
 * <code>~/.lanreno/settings.properties</code>.
 */
public class Config
{
    static Logger logger = Logger.getLogger(Config.class.getName());

    private static Config instance;
    private static int tmpCounter = 0;

    private final File settingsFile;
    private final Properties settings = new Properties();

    /**
     * Reads the settings file, if there is one.
     *
     * @throws Exception when the file exists and cannot be read
     */
    public Config() throws Exception
    {
        String path = System.getProperty("lanreno.settings");
        if (path == null)
            path = System.getProperty("user.home") + File.separator + ".lanreno" + File.separator + "settings.properties";
        settingsFile = new File(path);
        if (settingsFile.exists()) {
            InputStream in = new FileInputStream(settingsFile);
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        }
    }

    /**
     * @return the settings, or null when they cannot be loaded
     */
    public static synchronized Config getInstance()
    {
        if (instance == null) {
            try {
                instance = new Config();
            } catch (Exception ex) {
                logger.error("", ex);
                return null;
            }
        }
        return instance;
    }

    /** @return the system property lanreno.root, else the working directory */
    public String getAppRoot()
    {
        return System.getProperty("lanreno.root", System.getProperty("user.dir"));
    }

    public String getSlash()
    {
        return File.separator;
    }

    public String getXmlGuiDir()
    {
        return getAppRoot() + getSlash() + "xmlgui";
    }

    public String getSampleFilesDir()
    {
        return getAppRoot() + getSlash() + "samples";
    }

    /** @return the folder for temporary and result files, created if absent */
    public String getTmpDir()
    {
        File dir = new File(settings.getProperty("tmpDir", System.getProperty("java.io.tmpdir") + getSlash() + "lanreno"));
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * @return a path in the tmp dir that names no file yet
     */
    public synchronized String getUniqueTmpFilename(String prefix, String suffix)
    {
        File f;
        do {
            f = new File(getTmpDir() + getSlash() + prefix + System.currentTimeMillis() + "_" + (tmpCounter++) + suffix);
        } while (f.exists());
        return f.getAbsolutePath();
    }

    public String getDefaultNexusFileDir()
    {
        return settings.getProperty("defaultNexusFileDir", getSampleFilesDir());
    }

    public String getDefaultResultsFileDir()
    {
        return settings.getProperty("defaultResultsFileDir", getTmpDir());
    }

    public String getDefaultScriptFileDir()
    {
        return settings.getProperty("defaultScriptFileDir", getAppRoot());
    }

    public String getPaup()
    {
        return settings.getProperty("paup", "");
    }

    public String getPython()
    {
        return settings.getProperty("python", "");
    }

    public String getRaxml()
    {
        return settings.getProperty("raxml", "");
    }

    public boolean isPaupUsed()
    {
        return Boolean.parseBoolean(settings.getProperty("paupUsed", "true"));
    }

    public boolean isPythonUsed()
    {
        return Boolean.parseBoolean(settings.getProperty("pythonUsed", "true"));
    }

    public boolean isRaxmlUsed()
    {
        return Boolean.parseBoolean(settings.getProperty("raxmlUsed", "true"));
    }

    /** @return true when a Nexus file is read into a String before it is parsed */
    public boolean isSendNexusAsString()
    {
        return Boolean.parseBoolean(settings.getProperty("sendNexusAsString", "false"));
    }

    /** @return the file that holds the IOR of the service registry */
    public String getRegistryIorFile()
    {
        return settings.getProperty("registryIorFile", getTmpDir() + getSlash() + "registry.ior");
    }

    /** @return the host the ORBs listen on, and so the host their IORs name */
    public String getOrbHost()
    {
        return settings.getProperty("orbHost", "127.0.0.1");
    }

    public void setDefaultNexusFileDir(String dir) throws Exception
    {
        save("defaultNexusFileDir", dir);
    }

    public void setDefaultScriptFileDir(String dir) throws Exception
    {
        save("defaultScriptFileDir", dir);
    }

    public void setPaup(String path) throws Exception
    {
        save("paup", path);
    }

    public void setPython(String path) throws Exception
    {
        save("python", path);
    }

    public void setRaxml(String path) throws Exception
    {
        save("raxml", path);
    }

    private synchronized void save(String key, String value) throws Exception
    {
        settings.setProperty(key, value);
        if (settingsFile.getParentFile() != null)
            settingsFile.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(settingsFile);
        try {
            settings.store(out, "LANRENO settings");
        } finally {
            out.close();
        }
    }
}
