/*
 * Read-only description of a stored setting. Its value is always text, and Type says how to read
 * it.
 */
package unique.packagename.settings;

/**
 * A stored setting described by its key, its default value as text and the type the value is
 * kept as. SettingsStorage writes the defaults and reads values through it.
 */
public interface ISettingDefault {

	public enum Type {
		STRING,
		INT,
		BOOLEAN
	}

	public String getKey();

	public String getDefaultValue();

	public Type getType();
}
