package sensors;

/**
 * A byte array transformer.
 */
public abstract class Transformer {

	/**
	 * Uses the concrete subclass name and shows no state.
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	/**
	 * Transform the given data.
	 */
	public abstract int process(byte[] b, int off, int len, int endOfInput);
}
