/*
 * Maps a cache entry to and from a three-slot value array: the OID int array, the critical flag,
 * and a nested pair of encoded and raw byte arrays. On reading, the OID selects a plain or
 * compressed extension that wraps the encoded bytes, and the buffer length is passed to the new
 * entry.
 */
package sensors;

import java.io.IOException;
import java.util.Arrays;

final class ParsedDataSerializer extends ObjectSerializer {
    ParsedDataSerializer(final FieldDescriptor[] desc) {
        super(desc);
        // Gives slot 1, the critical flag, the default value false.
        setDefault(Boolean.FALSE, 1);
    }

    @Override
    protected Object deserialize(final ReadBuffer buffer) throws IOException {
        final Object[] values = (Object[]) buffer.data;
        final int[] oid = (int[]) values[0];
        final byte[] value = (byte[]) ((Object[]) values[2])[0];
        final byte[] rawValue = (byte[]) ((Object[]) values[2])[1];
        // Stays null when the OID matches neither known constant.
        UnparsedExtension extension = null;
        if (Arrays.equals(oid, CacheEntry.OID_PLAIN)) {
            extension = new PlainExtension(value);
        } else if (Arrays.equals(oid, CacheEntry.OID_COMPRESSED)) {
            extension = new CompressedExtension(value);
        }
        return new CacheEntry((int[]) values[0], ((Boolean) values[1]).booleanValue(), value, rawValue, buffer.getLength(),
                extension);
    }

    @Override
    protected void serialize(final Object object, final Object[] values) {
        final CacheEntry entry = (CacheEntry) object;
        values[0] = entry.oid;
        // Stores the canonical Boolean constants instead of boxing a new value.
        values[1] = entry.critical ? Boolean.TRUE : Boolean.FALSE;
        values[2] = entry.values;
    }
}
