package unique.packagename.command;

import android.content.Context;

public interface ICommand {

    void processCommand(Context context, String subType, String data);
    /**
     * Returns true if this command handles the given notification type.
     */
    boolean matchTo(String type);
}
