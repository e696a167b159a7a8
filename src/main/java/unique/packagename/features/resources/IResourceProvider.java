/*
 * Receives the string fetched by ResourceGeter, which is empty on failure.
 */
package unique.packagename.features.resources;

public interface IResourceProvider{
	public void onResource(String response);
}
