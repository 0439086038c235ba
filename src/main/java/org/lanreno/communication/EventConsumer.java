package org.lanreno.communication;

import org.omg.CORBA.Any;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CosEventComm.Disconnected;
import org.omg.CosEventComm.PushConsumerPOA;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * A push consumer served by the ORB's root POA, to be handed to a service as its callback.
 * Subclasses override push and call it first.
 */
public class EventConsumer extends PushConsumerPOA
{
    private final POA poa;
    private final byte[] oid;
    private volatile boolean connected = true;

    public EventConsumer(ORB orb)
    {
        try {
            poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
            oid = poa.activate_object(this);
        } catch (Exception ex) {
            throw new RuntimeException("the event consumer could not be activated", ex);
        }
    }

    /**
     * @throws Disconnected once the consumer is disconnected
     */
    public void push(Any data) throws Disconnected
    {
        if (!connected)
            throw new Disconnected();
    }

    /** @return the consumer's object reference */
    public org.omg.CORBA.Object asObject()
    {
        try {
            return poa.id_to_reference(oid);
        } catch (Exception ex) {
            throw new OBJECT_NOT_EXIST(ex.getMessage());
        }
    }

    /**
     * Deactivates the consumer; a second call raises OBJECT_NOT_EXIST.
     */
    public void disconnect_push_consumer()
    {
        connected = false;
        try {
            poa.deactivate_object(oid);
        } catch (Exception ex) {
            throw new OBJECT_NOT_EXIST(ex.getMessage());
        }
    }

    /** Disconnects the consumer; does nothing when it is disconnected already. */
    public void destroy()
    {
        try {
            disconnect_push_consumer();
        } catch (OBJECT_NOT_EXIST ex) {
        }
    }
}
