/*
 * Callback with no arguments, called to report that an activity has started.
 */
package unique.packagename;

public interface IActivityStartListener
{
    public void onActivityStarted();
}
