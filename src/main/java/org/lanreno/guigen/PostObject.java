package org.lanreno.guigen;

/**
 * What a service panel posts to its observers. Type 3: Run, the data the CommandObject or the
 * command block; type 4: Cancel.
 */
public class PostObject
{
    private final int type;
    private final Object data;

    public PostObject(int type, Object data)
    {
        this.type = type;
        this.data = data;
    }

    public int getType()
    {
        return type;
    }

    public Object getData()
    {
        return data;
    }
}
