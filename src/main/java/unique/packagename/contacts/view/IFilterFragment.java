/*
 * Contract for fragments that narrow their shown content to a search text.
 */
package unique.packagename.contacts.view;

public interface IFilterFragment {
    void filter(String query);
}
