/*
 * Gson writes and fills id as the only member of the reply object.
 */
package unique.packagename.events.json;

/**
 * Reply reference in the metadata JSON of a message: the confirmation id of the event answered.
 */
public class MetadataReplay {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
