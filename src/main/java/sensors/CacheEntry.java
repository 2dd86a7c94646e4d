/*
 * Keeps one parsed extension entry together with its raw parts.
 */
package sensors;

/**
 * An extension entry: identifier, critical flag and value, with the extension parsed from it.
 */
public class CacheEntry {
    /** Identifiers of the two extension kinds that are parsed. */
    public static final int[] OID_PLAIN = {1};
    /**
     * The identifier for compressed extensions, paired with CompressedExtension.
     */
    public static final int[] OID_COMPRESSED = {2};

    public final int[] oid;
    public final boolean critical;
    /** The value bytes, then the raw encoded bytes. */
    public final Object values;
    public final int length;
    public final UnparsedExtension extension;

    public CacheEntry(int[] oid, boolean critical, byte[] value, byte[] rawValue, int length,
                      UnparsedExtension extension) {
        this.oid = oid;
        this.critical = critical;
        // Readers must cast values to Object[]: index 0 holds the value bytes and index 1 holds
        // the raw bytes.
        this.values = new Object[] {value, rawValue};
        this.length = length;
        this.extension = extension;
    }
}
