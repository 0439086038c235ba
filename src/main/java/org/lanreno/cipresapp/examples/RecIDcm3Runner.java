package org.lanreno.cipresapp.examples;

import org.lanreno.LanrenoIDL.api1.DataMatrix;
import org.lanreno.LanrenoIDL.api1.Rid3TreeImprove;
import org.lanreno.LanrenoIDL.api1.Tree;
import org.lanreno.LanrenoIDL.api1.TreeHelper;
import org.lanreno.communication.EventConsumer;
import org.lanreno.communication.Facilitator;
import org.lanreno.datatypes.TreeWrapper;
import org.lanreno.helpers.RegistryEntryWrapper;
import org.lanreno.helpers.ServiceRunner;
import org.lanreno.helpers.ServiceStatus;
import org.omg.CORBA.Any;
import org.omg.CORBA.TCKind;
import org.omg.CosEventComm.Disconnected;

/**
 * Runner implementation instantiates the LANRENO service and provides callback.
 */
public class RecIDcm3Runner extends ServiceRunner {
 
  /**
   * All three fields must be set before run() is called; run() does not check them for null.
   */
  RegistryEntryWrapper serviceWrapper;
  private Tree tree;
  private DataMatrix matrix;
  
  public volatile Tree finalTree;
  
  public void setServiceWrapper(RegistryEntryWrapper serviceWrapper) {
    this.serviceWrapper = serviceWrapper;
  }

  public void setMatrix(DataMatrix matrix) {
    this.matrix = matrix;
  }

  public void setTree(Tree tree) {
    this.tree = tree;
  }
  
  
  /**
   * run method overrides base class method.  Here, you implement service invocation. 
   */
  public void run() {
    
    // statusObject is reported in the finally block, so observers get exactly one final status (2
    // or 3) even when an exception occurs.
    ServiceStatus statusObject = null;
    RecIDcm3Callback callback = null;
    Rid3TreeImprove rid3Service = null;
    
    try {
      // cast the service wrapper's service to the service of interest.
      rid3Service = (Rid3TreeImprove) serviceWrapper.getService();
      // set up service args
      rid3Service.setMatrix(matrix);
      rid3Service.setTree(tree);      
      // build callback
      callback = new RecIDcm3Callback();
      // now invoke service
      Tree finalTree = rid3Service.improveTree(callback.asObject());
      // deal with result (3 = error, 2 = done)
      if (TreeWrapper.isEmpty(finalTree)) {
        statusObject = new ServiceStatus(3, "Recidcm3 was unable to return a final tree");
      }
      else {
        statusObject = new ServiceStatus(2, finalTree);
      }
    }
    catch(Exception e) {
      statusObject = new ServiceStatus(3, "Caught exception:" + e 
          + ".  See log or console for details" );
      e.printStackTrace();
    }
    finally {
      // cleanup 
      setChanged();
      // The callback is destroyed only after observers have been notified. It is null if the
      // failure happened before it was built.
      notifyObservers(statusObject);
      if (callback != null) {
        callback.destroy();
      }
    }
  } // run
  
  
  /**
   * Custom callback that gets called in another thread from the application thread
   * that creates the runner.   
   */
  private class RecIDcm3Callback extends EventConsumer {
      
    /**
     * Binds the event consumer to the facilitator's ORB, so the facilitator must already be
     * initialized.
     */
    public RecIDcm3Callback() {
      super(Facilitator.getInstance().getORB());
    }
    
    /**
     * String events are reported as status 4 and Tree events as status 5. Events of any other type
     * are passed to the base class but not reported. Observers are notified on the callback
     * thread.
     */
    public void push(Any event) throws Disconnected {
      super.push(event);
      ServiceStatus statusObject = null;
      if (event.type().kind() == TCKind.tk_string) {
        // String cb used to alert of progress
        statusObject = new ServiceStatus(4, event.extract_string());
      }
      else if (event.type().equivalent(TreeHelper.type())) {
        // Tree cb used to alert of progress
        Tree t = TreeHelper.extract(event);
        statusObject = new ServiceStatus(5, t);
      }

      if (statusObject != null) {
        RecIDcm3Runner.this.setChanged();
        RecIDcm3Runner.this.notifyObservers(statusObject);
      }
    }
  }
}
