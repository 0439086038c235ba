package org.lanreno.helpers;

import java.awt.Frame;
import java.io.File;

import org.lanreno.LanrenoIDL.api1.LifeCycle;
import org.lanreno.LanrenoIDL.api1.RegistryEntryInfo;
import org.lanreno.communication.Facilitator;
import org.lanreno.guigen.ServiceCommandPanel;
import org.lanreno.registry.RegistryUtil;
import org.lanreno.util.Config;
import org.omg.CORBA.SystemException;

/**
 * A registry entry and the one service instance made from it.
 */
public class RegistryEntryWrapper
{
    private final RegistryEntryInfo entry;
    private final Class iface;
    private LifeCycle service;

    public RegistryEntryWrapper(RegistryEntryInfo entry, Class iface)
    {
        this.entry = entry;
        this.iface = iface;
    }

    /** @return the service, narrowed to the entry's interface; made on the first call */
    public synchronized Object getService() throws Exception
    {
        if (service == null) {
            org.omg.CORBA.Object ref = Facilitator.getInstance().getRegistry().getObject(entry);
            service = (LifeCycle) Class.forName(iface.getName() + "Helper").getMethod("narrow", org.omg.CORBA.Object.class)
                    .invoke(null, ref);
        }
        return service;
    }

    /** Removes the service, if one was made. */
    public synchronized void releaseService()
    {
        if (service != null) {
            try {
                service.remove();
            } catch (SystemException ex) {
            }
            service = null;
        }
    }

    /** @return the panel of the entry's xmlgui file */
    public ServiceCommandPanel getGuiPanel() throws Exception
    {
        return new ServiceCommandPanel(new File(Config.getInstance().getXmlGuiDir() + Config.getInstance().getSlash() + entry.m_guiXml));
    }

    public LanrenoServiceDialog getServiceDialog(Frame owner) throws Exception
    {
        return new LanrenoServiceDialog(getGuiPanel(), this);
    }

    public String toString()
    {
        return RegistryUtil.entryToString(entry);
    }
}
