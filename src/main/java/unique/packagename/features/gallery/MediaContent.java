/*
 * Immutable record of one media entry: its id, file path and bucket, each set once in the
 * constructor and read through getters.
 */
package unique.packagename.features.gallery;

public class MediaContent
{
	final protected String id;
	final protected String path;
	final protected String bucket;

	public MediaContent(final String id, final String path, final String bucket)
	{
		this.id = id;
		this.path = path;
		this.bucket = bucket;
	}

	public String getId()
	{
		return id;
	}

	public String getPath()
	{
		return path;
	}

	public String getBucket() {
		return bucket;
	}
}
