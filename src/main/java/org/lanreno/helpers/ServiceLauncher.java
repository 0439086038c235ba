package org.lanreno.helpers;

import java.util.Observable;
import java.util.Observer;

import org.lanreno.LanrenoIDL.api1.ExecutableService;
import org.lanreno.guigen.PostObject;
import org.lanreno.guigen.ServiceCommandPanel;
import org.omg.CORBA.StringHolder;

/**
 * Observes a service panel. On Run it executes the panel's command block on the service; on
 * success it posts ServiceStatus 1 and starts the runner on a thread of its own, passing on every
 * status the runner posts; on failure it posts ServiceStatus 3 with the service's reply.
 */
public class ServiceLauncher extends Observable implements Observer
{
    private final ServiceCommandPanel panel;
    private final RegistryEntryWrapper wrapper;
    private final ServiceRunner runner;

    public ServiceLauncher(ServiceCommandPanel panel, RegistryEntryWrapper wrapper, ServiceRunner runner)
    {
        this.panel = panel;
        this.wrapper = wrapper;
        this.runner = runner;
        runner.addObserver(this);
    }

    public void update(Observable o, Object arg)
    {
        if (o == runner) {
            post(arg);
        } else if (arg instanceof PostObject && ((PostObject) arg).getType() == 3) {
            try {
                StringHolder reply = new StringHolder();
                if (((ExecutableService) wrapper.getService()).execute(panel.getCmdBlock(), reply)) {
                    post(new ServiceStatus(1, "Launching " + wrapper + ": " + reply.value));
                    new Thread(runner).start();
                } else
                    post(new ServiceStatus(3, reply.value));
            } catch (Exception ex) {
                post(new ServiceStatus(3, "Caught exception:" + ex));
            }
        }
    }

    private void post(Object status)
    {
        setChanged();
        notifyObservers(status);
    }
}
