/*
 * Builds a space-separated list of names, one for each set bit.
 */
package sensors;

import java.util.BitSet;

/**
 * Names the set bits of a BitSet.
 */
public final class ArrayFormatter {
    private ArrayFormatter() {
    }

    /**
     * For example bits {1, 2} of {"NONE", "WPA_PSK", "WPA_EAP"} give "WPA_PSK WPA_EAP".
     */
    public static String join(BitSet bits, String[] names) {
        StringBuilder builder = new StringBuilder();
        // Walks the set bits in ascending order; an empty set gives "".
        for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            // An index past the end of names is printed as its number, for example bit 4 with
            // three names gives "4".
            builder.append(i < names.length ? names[i] : String.valueOf(i));
        }
        return builder.toString();
    }
}
