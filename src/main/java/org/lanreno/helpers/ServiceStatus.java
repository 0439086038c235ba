package org.lanreno.helpers;

/**
 * A status a service run reports. 1 and 4: a String message; 2: the final Tree; 3: terminated,
 * a String; 5: an intermediate Tree.
 */
public class ServiceStatus
{
    private final int status;
    private final Object data;

    public ServiceStatus(int status, Object data)
    {
        this.status = status;
        this.data = data;
    }

    public int getStatus()
    {
        return status;
    }

    public Object getData()
    {
        return data;
    }
}
