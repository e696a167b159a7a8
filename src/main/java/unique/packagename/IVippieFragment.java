/*
 * Lets a fragment supply its own display name, which InnerActivity then uses as the action bar
 * title.
 */
package unique.packagename;

import android.content.Context;

/**
 * To provide Fragment with some more functionality then already existing
 * Fragments have to implement this interface
 */
public interface IVippieFragment
{
    String getName(Context context);
}
