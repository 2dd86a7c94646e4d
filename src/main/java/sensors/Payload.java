package sensors;

/**
 * Something whose size a SizeCalculator computes.
 */
public interface Payload {
}
