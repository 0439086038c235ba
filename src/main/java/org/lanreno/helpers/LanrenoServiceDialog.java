package org.lanreno.helpers;

import java.util.Observable;
import java.util.Observer;

import javax.swing.JOptionPane;

import org.lanreno.LanrenoIDL.api1.ExecutableService;
import org.lanreno.guigen.PostObject;
import org.lanreno.guigen.ServiceCommandPanel;
import org.omg.CORBA.StringHolder;

/**
 * A modal dialog around a service's panel. Its OK button executes the panel's command block on
 * the service.
 */
public class LanrenoServiceDialog implements Observer
{
    private final ServiceCommandPanel panel;
    private final RegistryEntryWrapper wrapper;
    private int result;

    public LanrenoServiceDialog(ServiceCommandPanel panel, RegistryEntryWrapper wrapper)
    {
        this.panel = panel;
        this.wrapper = wrapper;
        panel.addObserver(this);
    }

    public ServiceCommandPanel getPanel()
    {
        return panel;
    }

    /**
     * Shows the dialog until it is closed.
     *
     * @return OK_OPTION when the service took the command block, CANCEL_OPTION when it refused
     *         it or Cancel was pressed, CLOSED_OPTION when the window was closed
     */
    public int showAndInitialize()
    {
        result = JOptionPane.CLOSED_OPTION;
        panel.setNotifyButtonDisplayMode(1);
        panel.showServicePanelAsDialog();
        return result;
    }

    public void update(Observable o, Object arg)
    {
        PostObject post = (PostObject) arg;
        result = JOptionPane.CANCEL_OPTION;
        if (post.getType() == 3) {
            try {
                StringHolder reply = new StringHolder();
                if (((ExecutableService) wrapper.getService()).execute(panel.getCmdBlock(), reply))
                    result = JOptionPane.OK_OPTION;
                else
                    JOptionPane.showMessageDialog(null, reply.value, "Service refused the settings", JOptionPane.ERROR_MESSAGE);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, ex.toString());
            }
        }
    }
}
