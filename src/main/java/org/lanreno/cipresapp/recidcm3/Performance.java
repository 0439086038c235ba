package org.lanreno.cipresapp.recidcm3;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

import junit.framework.TestCase;

import org.lanreno.cipresapp.main.Main;
import org.lanreno.util.Config;

/**
 * Runs a performance test on recidcm3, repeatedly.
 */
public class Performance extends TestCase
{
   private Performance recidcm3Test = null;
   /**
    * Each run may wait 30 minutes plus 5 seconds, so ten runs can take about five hours.
    */
   private static int NUMBER_OF_ITERATIONS = 10;

   private String testNexusFilePath = Config.getInstance().getTmpDir() +
   System.getProperty("file.separator") + "TestResultsTest.txt";

   /**
    * Sets up the test fixture.
    * Called before every test case method.
    */
   protected void setUp() throws Exception
   {
      super.setUp();
      recidcm3Test = new Performance();

   }

   /**
    * Tears down the test fixture.
    * Called after every test case method.
    */
   protected void tearDown() throws Exception
   {
      recidcm3Test = null;
      super.tearDown();
   }

   ///////////////////////////////////////////////////////////////////////////

   /**
    * Runs the performance script repeatedly.  Checks for the
    * existence of a results file in order to signal completion.
    *
    * @throws Exception
    */
   public void testPerformance() throws Exception
   {
      String testScript = getPath() + System.getProperty("file.separator") +
      "Recidcm3TestScript.txt";

      System.out.println("Script is " + testScript +
      ".  Results expected in " + testNexusFilePath);

      for ( int i = 0; i < NUMBER_OF_ITERATIONS; ++i )
      {
         runOnce(testScript, i);
      }
   }

///////////////////////////////////////////////////////////////////////////////

   private void runOnce(String testScript, int iteration) throws Exception
   {
      try
      {
         File f1 = new File(testNexusFilePath);
         // A file left from an earlier run would end the wait at once, so it is removed first.
         if ( f1.exists() )
         {
            f1.delete();
         }

         String[] args = new String[1];
         args[0] = "ScriptLaunch=" + testScript;
         Main.main(args);

         // Polls every 10 seconds, at most 180 times, giving each run up to 30 minutes. A missing
         // file has length 0, so only a file of at least 100 bytes ends the wait.
         for ( int i = 0; i < 180; ++i )
         {
            if ( f1.length() < 100 )
            {
               Thread.sleep(10000);
            }
            else
            {
               break;
            }
         }

         // A file still under 100 bytes at the time limit does not fail the test; only a missing
         // file does.
         if ( !f1.exists() )
         {
            assertTrue("recidcm3 failed", false);
         }
         else
         {
            Thread.sleep(5000);
            // rename output nexus file so it isn't collected in a later run
            File f2 = new File(testNexusFilePath + iteration);
            // The target is removed first because renameTo may fail when it exists, e.g.
            // TestResultsTest.txt3 for iteration 3.
            if ( f2.exists() )
            {
               f2.delete();
            }
            f1.renameTo(f2);

         }

         assertTrue(true);

      }
      catch ( Exception e )
      {
         // An assertion failure is an Error, not an Exception, so it passes through this catch;
         // other exceptions become failures carrying their message.
         assertTrue(e.getMessage(), false);
      }
   }

   ///////////////////////////////////////////////////////////////////////////


   private static String getPath() throws Exception
   {
      // locate the test script file on the classpath

      ClassLoader cl = Performance.class.getClassLoader();

      URL url = cl.getResource("Recidcm3TestScript.txt");
      if ( url == null )
      {
         throw new Exception("Unable to locate path to script file on the classpath");
      }
      // The resource URL path is percent-encoded; decoding turns %20 back into a space before the
      // File lookup.
      String filepath = URLDecoder.decode(url.getPath(), "UTF-8");

      File f = new File(filepath);
      if ( !f.exists() )
      {
         throw new Exception("Test script file missing at expected location of " + filepath);
      }

      return f.getParent();
   }


   ///////////////////////////////////////////////////////////////////////////


}
