/*
 * Declares a single no-argument init hook for implementers to provide.
 */
package unique.packagename.fabric;

public interface IFabricAdd {

    void init();
}
