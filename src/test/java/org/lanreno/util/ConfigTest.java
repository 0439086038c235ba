/*
 * Checks Config's default paths, which derive from the lanreno.root system property and a tmp
 * directory. Setters must write the settings file named by the lanreno.settings property at once,
 * so that a new Config reads the values back.
 */
package org.lanreno.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigTest
{
    @Test
    public void defaultsLieUnderTheAppRootAndTheTmpDir() throws Exception
    {
        File root = Files.createTempDirectory("root").toFile();
        // Set before the Config is built, since the paths asserted below derive from it.
        System.setProperty("lanreno.root", root.getPath());
        Config config = new Config();
        assertEquals(new File(root, "xmlgui").getPath(), config.getXmlGuiDir());
        assertEquals(new File(root, "samples").getPath(), config.getDefaultNexusFileDir());
        assertTrue(new File(config.getTmpDir()).isDirectory());
        assertEquals(new File(config.getTmpDir(), "registry.ior").getPath(), config.getRegistryIorFile());
        assertEquals("127.0.0.1", config.getOrbHost());
        // Each call must give the name of a file that does not exist yet, and a different name
        // each time.
        String unique = config.getUniqueTmpFilename("", ".nex");
        assertFalse(new File(unique).exists());
        assertNotEquals(unique, config.getUniqueTmpFilename("", ".nex"));
    }

    @Test
    public void settersSaveAtOnceToTheSettingsFileThatAFreshConfigReads() throws Exception
    {
        // The test JVM must set lanreno.settings, or new File(null) throws a NullPointerException.
        // Deleting the file first keeps values from earlier runs out.
        File settings = new File(System.getProperty("lanreno.settings"));
        settings.delete();
        Config config = new Config();
        config.setPaup("/opt/paup");
        config.setDefaultScriptFileDir("/work/scripts");
        Config fresh = new Config();
        assertEquals("/opt/paup", fresh.getPaup());
        assertEquals("/work/scripts", fresh.getDefaultScriptFileDir());
        assertEquals("", fresh.getRaxml());
        assertTrue(new String(Files.readAllBytes(settings.toPath())).contains("paup=/opt/paup"));
    }
}
