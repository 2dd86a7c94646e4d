/*
 * Base for serializers that map an object to an array indexed like fields: subclasses decode from
 * a ReadBuffer and fill a values array, while defaults holds the fallback for each index.
 */
package sensors;

import java.io.IOException;

/**
 * Reads and writes an object as an array of field values, one per field descriptor.
 */
public abstract class ObjectSerializer {
    protected final FieldDescriptor[] fields;
    /** Per field, the value it takes when absent from the input. */
    protected final Object[] defaults;

    public ObjectSerializer(FieldDescriptor[] fields) {
        this.fields = fields;
        // Every default starts as null until setDefault replaces it.
        this.defaults = new Object[fields.length];
    }

    public void setDefault(Object value, int index) {
        // index must lie between 0 and fields.length minus 1, or the array store throws
        // ArrayIndexOutOfBoundsException.
        defaults[index] = value;
    }

    protected abstract Object deserialize(ReadBuffer buffer) throws IOException;

    protected abstract void serialize(Object object, Object[] values);
}
