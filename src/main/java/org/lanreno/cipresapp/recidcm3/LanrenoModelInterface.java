package org.lanreno.cipresapp.recidcm3;

import java.util.Vector;

/**
 * Holds the controllers that worker threads launched by the model notify about status and results;
 * the same vector is handed to each such thread.
 */
public interface LanrenoModelInterface
{
   /**
    * add a controller to the controller vector.  This vector is sent to any
    * worker thread launched by the app, in order to send notifications
    * back to the controller about status and results
    * @param controller : controller to be added
    */
   public void addController( Object controller );

   /**
    * set the controller vector.  This vector is sent to any worker thread
    * launched by the app, in order to send notifications back to the
    * controller about status and results
    *
    * @param controllers : vector of controllers to use
    */
   public void setControllers( Vector controllers );

   /**
    * get the controller vector.  The vector is sent to any worker thread
    * launched by the app, in order to send notifications back to the
    * controller about status and results
    */
   public Vector getControllers();
}
