package sensors;

/**
 * Describes one field of an object written by an ObjectSerializer.
 */
public interface FieldDescriptor {
}
