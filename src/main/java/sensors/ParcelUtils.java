/*
 * Paired map writer and reader over a Parcel; the layout is an int count followed by key and value
 * strings in turn, so readMap must start at the parcel position where writeMap began.
 */
package sensors;

import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes a string map to a Parcel and reads it back; a null map is written as size -1.
 */
public final class ParcelUtils {
    private ParcelUtils() {
    }

    public static void writeMap(Map<String, String> map, Parcel dest) {
        if (map == null) {
            // -1 keeps null apart from an empty map, which writes 0 and reads back as an empty
            // map.
            dest.writeInt(-1);
            return;
        }
        dest.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    /**
     * Fills the given map, or a new one when it is null, and returns it; null when null was written.
     */
    public static Map<String, String> readMap(Map<String, String> map, Parcel in) {
        int size = in.readInt();
        if (size < 0) {
            return null;
        }
        // A map passed in keeps its existing entries; the read ones are added or overwrite them.
        Map<String, String> result = map != null ? map : new HashMap<String, String>();
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so the key is read before its value,
            // matching writeMap. Example: {"a": "1"} is written as 1, "a", "1".
            result.put(in.readString(), in.readString());
        }
        return result;
    }
}
