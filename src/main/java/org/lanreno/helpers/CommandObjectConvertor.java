package org.lanreno.helpers;

import java.util.ArrayList;
import java.util.List;

import org.lanreno.LanrenoIDL.api1.CommandObject;
import org.lanreno.LanrenoIDL.api1.Target;

/**
 * The service panel's adaptor between its filled fields and a CommandObject: top-level
 * "key=value" commands, and one child per module row with its uiId as target.
 */
public class CommandObjectConvertor
{
    /**
     * @param params the filled fields, {key, value}
     * @param modules the filled module rows, {uiId, commands}
     */
    public CommandObject toCommandObject(List<String[]> params, List<String[]> modules)
    {
        String[] commands = new String[params.size()];
        for (int i = 0; i < commands.length; i++)
            commands[i] = params.get(i)[0] + "=" + params.get(i)[1];
        CommandObject[] children = new CommandObject[modules.size()];
        for (int i = 0; i < children.length; i++)
            children[i] = new CommandObject(new String[] { modules.get(i)[1] }, new Target(modules.get(i)[0]),
                    new CommandObject[0]);
        return new CommandObject(commands, new Target(""), children);
    }

    /**
     * @return {key, value} for each "key=value" command and {uiId, commands} for each child
     */
    public List<String[]> toPairs(CommandObject commandObject)
    {
        List<String[]> pairs = new ArrayList<String[]>();
        if (commandObject.commands != null)
            for (String command : commandObject.commands) {
                int i = command.indexOf('=');
                if (i > 0)
                    pairs.add(new String[] { command.substring(0, i).trim(), command.substring(i + 1).replaceAll("[;\\s]+$", "").trim() });
            }
        if (commandObject.children != null)
            for (CommandObject child : commandObject.children)
                if (child.commandTarget != null && child.commandTarget.uiId != null && child.commands != null)
                    pairs.add(new String[] { child.commandTarget.uiId, String.join(" ", child.commands).trim() });
        return pairs;
    }
}
