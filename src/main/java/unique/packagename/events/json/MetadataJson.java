/*
 * Gson maps each private field to a JSON member of the same name, so renaming a field changes the
 * format written and read.
 */
package unique.packagename.events.json;

/**
 * Metadata JSON that follows the properties section of a message body, written and read with
 * Gson. Fields left null are not written, so each kind carries only what it sets.
 */
public class MetadataJson {

	/**
	 * Kept as a Number so a fractional duration from another client still parses; readers take
	 * its intValue().
	 */
	private Number duration;
	private String caption;
	private String filename;
	/**
	 * Boxed so an unset size stays null and is left out of the JSON instead of being written as 0.
	 */
	private Long size;
	private String contentType;
	/**
	 * The JSON member is named replay, while the accessors use the name MetadataReplay.
	 */
	private MetadataReplay replay;

	public Number getDuration() {
		return duration;
	}

	public void setDuration(Number duration) {
		this.duration = duration;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public MetadataReplay getMetadataReplay() {
		return replay;
	}

	public void setMetadataReplay(MetadataReplay replay) {
		this.replay = replay;
	}
}
