/*
 * Wraps one private SharedPreferences file named by the caller, optionally seeded from an array of
 * ISettingDefault entries. The typed getters fall back to each setting's default string, parsed to
 * the requested type.
 */
package unique.packagename.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStorage 
{
	private SharedPreferences mSharedPreferences;

	public SettingsStorage(Context context, String storageName)
	{
		mSharedPreferences = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
	}

	public SettingsStorage(Context context, String storageName, ISettingDefault[] settingDefault)
	{
		this(context, storageName);
		fillDefaults(settingDefault);
	}

	private void fillDefaults(ISettingDefault[] settingDefault) {
		// Only the first entry's key is checked as a marker. If it exists, nothing is seeded, and
		// an empty array throws ArrayIndexOutOfBoundsException.
		if(!mSharedPreferences.contains(settingDefault[0].getKey()))
		{
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			for (ISettingDefault isd : settingDefault) {
				// Types other than these three are skipped, so a long setting must be declared as
				// STRING and read through getLong.
				switch(isd.getType())
				{
				case STRING:
					editor.putString(isd.getKey(), isd.getDefaultValue());
					break;
				case INT:
					// A default that is not a decimal integer makes parseInt throw
					// NumberFormatException.
					editor.putInt(isd.getKey(), Integer.parseInt(isd.getDefaultValue()));
					break;
				case BOOLEAN:
					editor .putBoolean(isd.getKey(), Boolean.parseBoolean(isd.getDefaultValue())); 
					break;
				}
			}
			// commit is synchronous, so the defaults are stored before the constructor returns.
			editor.commit();
		}
	}

	public SharedPreferences.Editor getEditor()
	{
		return mSharedPreferences.edit();
	}

	public void clearToDefaultValues(ISettingDefault[] settingDefault)
	{
		// Every key in the file is removed, not only those in the array; because the marker key is
		// then absent, reseeding always runs.
		mSharedPreferences.edit().clear().commit();
		fillDefaults(settingDefault);
	}

	public String getString(ISettingDefault settingDefault) {
		return mSharedPreferences.getString(settingDefault.getKey(), settingDefault.getDefaultValue());
	}

	public int getInt(ISettingDefault settingDefault) {
		return mSharedPreferences.getInt(settingDefault.getKey(), Integer.parseInt(settingDefault.getDefaultValue()));
	}

	public long getLong(ISettingDefault settingDefault) {
		try{
			// Longs are kept as strings, so "42" gives 42, while "abc" or an empty string gives 0.
			return Long.parseLong(mSharedPreferences.getString(settingDefault.getKey(), settingDefault.getDefaultValue()));
		}catch(NumberFormatException e){
			return 0;
		}
	}

	public boolean getBoolean(ISettingDefault settingDefault) {
		return mSharedPreferences.getBoolean(settingDefault.getKey(), Boolean.parseBoolean(settingDefault.getDefaultValue()));
	}

	public SharedPreferences getSharedPreference() {
		return mSharedPreferences;
	}

}
