/*
 * Receives the start, the result and the end of a phone number search.
 */
package unique.packagename.features.search;

public interface INumberSearch {
	public void onFoundVippieByNb(FoundUser user);
	public void onNotFoundVippieByNb(String number);
	public void onSearchStart();
	public void onSearchEnd();
}
