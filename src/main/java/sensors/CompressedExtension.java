/*
 * Keeps a compressed extension's value undecoded.
 */
package sensors;

/**
 * An extension whose value is stored compressed; the bytes are kept as read.
 */
public class CompressedExtension extends UnparsedExtension {
    public CompressedExtension(byte[] encodedValue) {
        super(encodedValue);
    }
}
