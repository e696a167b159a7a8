/*
 * Static registry of ICommand handlers, built once when the class loads: the map holds a
 * SiplinkCommand under key -1, and the list copies the map's values. getCommand returns null for
 * any unregistered key, and the getters expose the shared collections themselves.
 */
package unique.packagename.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandProvider {

    private static final List<ICommand> sCommandList = new ArrayList<ICommand>();
    private static final Map<Integer, ICommand> sCommandMap = new HashMap<Integer, ICommand>();

    /**
     * Commands keyed by their integer status code.
     */
    static {
        sCommandMap.put(-1, new SiplinkCommand());
        for (ICommand Command : sCommandMap.values()) {
            sCommandList.add(Command);
        }
    }

    public static ICommand getCommand(Integer command){

        return sCommandMap.get(command);
    }

    public static Map<Integer, ICommand> getCommandMap() {
        return sCommandMap;
    }

    public static List<ICommand> getCommandList() {
        return sCommandList;
    }
}
