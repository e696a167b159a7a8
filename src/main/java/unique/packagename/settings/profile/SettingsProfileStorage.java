/*
 * Keeps the list of settings profiles in a shared-preferences file named "profiles", one boolean
 * per profile name, where true marks the active profile. A profile's own settings are addressed by
 * the "settings_" prefix plus its name, so DEFAULT_FILENAME names the file of the "default"
 * profile. Reads fall back to "default" when no flag is true. changeProfileTo rewrites every flag,
 * then points the application settings editor at the new file and reloads codecs.
 */
package unique.packagename.settings.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Map;
import java.util.Set;

import unique.packagename.VippieApplication;
import unique.packagename.codec.CodecStorage;

public class SettingsProfileStorage
{
	private static final String PREFIX = "settings_";
	private static final String DEFAULT = "default";
	private static final String FILENAME = "profiles";
	public static final String DEFAULT_FILENAME = PREFIX + DEFAULT;

	/**
	 * On an empty file the current name (then "default", since no key is true) is stored as true,
	 * so the returned map always has at least one entry.
	 */
	public Map<String, ?> getAllProfiles(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
		if (settings.getAll().isEmpty())
		{
			Editor editor = settings.edit();
			editor.putBoolean(getCurrentProfileName(context), true);
			editor.commit();
		}
		return settings.getAll();
	}

	public String getCurrentProfileFilename(Context context)
	{
		// For example, with "work" active this returns "settings_work".
		return PREFIX.concat(getCurrentProfileName(context));
	}

	public String getCurrentProfileName(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
		Map<String, ?> all = settings.getAll();
		if(!all.isEmpty())
		{
			// Returns the first key whose flag is true in map iteration order; if several are
			// true, that order decides which one wins.
			for(String key : all.keySet())
			{
				boolean current = settings.getBoolean(key, false);
				if(current)
				{
					return key;
				}
			}
		}
		// Reached when the file is empty or no flag is true, for example after the active
		// profile's key is removed.
		return DEFAULT;
	}

	public void addNewProfile(Context context, String profileName)
	{
		SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
		Editor editor = settings.edit();
		// New profiles start inactive; an existing name of the same key keeps its state.
		editor.putBoolean(profileName, settings.getBoolean(profileName, false));
		editor.commit();
	}

	public void removeProfile(Context context, String value)
	{
		SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
		Editor editor = settings.edit();
		editor.remove(value);
		editor.commit();
	}

	public void changeProfileTo(Context context, String profileName)
	{
		SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
		Editor editor = settings.edit();
		Map<String, ?> all = settings.getAll();
		Set<String> keySet = all.keySet();
		// Every stored key is rewritten, so at most the named profile ends up true; a name not
		// already stored is not added.
		for(String key : keySet)
		{
			if(profileName.equals(key))
			{
				editor.putBoolean(key, true);
			}
			else
			{
				editor.putBoolean(key, false);
			}
		}
		editor.commit();

		// The settings file is switched only after the flags are committed, and codecs are
		// reloaded after that switch.
		VippieApplication.getSettings().getEditor().changeFilenameTo(PREFIX + profileName);
		CodecStorage codecStorage = new CodecStorage();
		codecStorage.loadSortedCodecs(context);
	}
}
