package sensors;

public class UnparsedExtension {
    protected byte[] encodedValue;

    public UnparsedExtension() {

    }

    public UnparsedExtension(byte[] encodedValue) {
        this.encodedValue = encodedValue;
    }

    public byte[] getEncodedValue() {
        return encodedValue;
    }

    /**
     * Appends (to {@code builder}) a human-readable description of
     * the extension, with {@code prefix} before the heading and before each byte.
     */
    public void appendTo(StringBuilder builder, String prefix) {
        builder.append(prefix);
        builder.append("Unparseable extension value:\n");
        // Falls back to getEncodedValue() when the field is null, so a subclass override is
        // consulted.
        encodedValue = encodedValue != null? encodedValue : getEncodedValue();
        if (encodedValue == null) {
            builder.append("NULL\n");
        } else {
            // Each byte is printed as signed decimal on its own line after the prefix; bytes 1
            // and -2 with prefix "" give "1\n-2\n".
            for (byte v : encodedValue) {
                builder.append(prefix);
                builder.append(v);
                builder.append('\n');
            }
        }
    }

    /**
     * Appends (to {@code builder}) a human-readable description of
     * the extension with no line prefixes.
     */
    public void appendTo(StringBuilder builder) {
        appendTo(builder, "");
    }
}
