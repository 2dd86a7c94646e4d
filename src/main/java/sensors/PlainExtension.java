/*
 * An extension kept as its encoded bytes, handled by UnparsedExtension.
 */
package sensors;

/**
 * An extension whose value is stored as is.
 */
public class PlainExtension extends UnparsedExtension {
    public PlainExtension(byte[] encodedValue) {
        super(encodedValue);
    }
}
