package org.lanreno.helpers;

import java.util.Observable;

/**
 * Runs a service on a thread of its own and posts ServiceStatus objects to its observers.
 */
public abstract class ServiceRunner extends Observable implements Runnable
{
    public abstract void run();
}
