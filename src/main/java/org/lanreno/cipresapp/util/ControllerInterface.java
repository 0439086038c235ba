package org.lanreno.cipresapp.util;

/**
 * The command forms every controller takes. Each returns Boolean.TRUE when it handled the
 * command, else Boolean.FALSE.
 */
public interface ControllerInterface
{
    public Boolean execute(String command) throws Exception;

    public Boolean execute(String key, String value) throws Exception;

    public Boolean execute(String key, int value) throws Exception;

    public Boolean execute(String key, boolean value) throws Exception;
}
