/*
 * Persists codec priority and enabled state to one SharedPreferences file per settings profile,
 * and loads them back into the shared Codec constants. Both directions key by codec name and fold
 * the enabled flag into the sign of the stored priority. After either direction, the codecs are
 * kept sorted by ascending priority for getCodecOrderedList.
 */
package unique.packagename.codec;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import unique.packagename.settings.profile.SettingsProfileStorage;

public class CodecStorage {

    private static final String CODEC_FILENAME_PREFIX = "codec_pref_";

    private SettingsProfileStorage profileStorage = new SettingsProfileStorage();

    private String getFilename(Context context) {
        return CODEC_FILENAME_PREFIX + profileStorage.getCurrentProfileName(context);
    }

    void storeCodecs(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(getFilename(context), Context.MODE_PRIVATE).edit();
        // clear() empties the file first, so after commit it holds exactly one key per codec. For
        // example, a disabled G722 with priority 3 is stored as -3.
        editor.clear();
        // Disabled codecs are stored with a negated priority
        for (Codec codec : Codec.values()) {
            if (codec.isEnable()) {
                editor.putInt(codec.name(), codec.getPriority());
            } else {
                editor.putInt(codec.name(), codec.getPriority() * -1);
            }
        }
        editor.commit();
        sSortedCodec = Arrays.asList(Codec.values());
        Collections.sort(sSortedCodec, new CodecsComparator());
    }

    static class CodecsComparator implements Comparator<Codec>{

        @Override
        public int compare(Codec lhs, Codec rhs) {
            return lhs.getPriority() - rhs.getPriority();
        }
    }

    private List<Codec> sSortedCodec;

    public List<Codec> loadSortedCodecs(Context context) {

        SharedPreferences sp = context.getSharedPreferences(getFilename(context), Context.MODE_PRIVATE);
        Map<String, ?> osrted = sp.getAll();
        // With an empty or new file, and for any codec without a key, the constants keep their
        // current priority and flag.
        if(osrted != null && !osrted.isEmpty()) {
            for (Codec codec : Codec.values()) {
                if(sp.contains(codec.name())) {
                    int priority = sp.getInt(codec.name(), 0);
                    // A stored -3 restores priority 3 with the codec disabled; 0 and above mean
                    // enabled.
                    if(priority >= 0) {
                        codec.setPriority(priority);
                        codec.setEnable(true);
                    } else {
                        codec.setPriority(Math.abs(priority));
                        codec.setEnable(false);
                    }
                }
            }
        }
        sSortedCodec = Arrays.asList(Codec.values());
        Collections.sort(sSortedCodec, new CodecsComparator());
        return sSortedCodec;
    }

    /**
     * Reads preferences only on the first call for this instance. Later calls return the list from
     * the last load or store.
     */
    public List<Codec> getCodecOrderedList(Context context) {
        if(sSortedCodec == null) {
            return loadSortedCodecs(context);
        }
        return sSortedCodec;
    }
}
