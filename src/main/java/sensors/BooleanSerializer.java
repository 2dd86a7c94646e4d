package sensors;

import java.io.IOException;

/**
 * A binary serializer for {@code boolean} values.
 */
public final class BooleanSerializer extends ValueSerializer {

	private final static BooleanSerializer INSTANCE = new BooleanSerializer();

	/**
	 * Returns an instance of {@link BooleanSerializer}.
	 * 
	 * @return an instance of {@link BooleanSerializer}.
	 */
	public static BooleanSerializer getInstance() {
		return INSTANCE;
	}

	/**
	 * Constructs a new {@link BooleanSerializer} for {@code boolean} values.
	 */
	public BooleanSerializer() {
		super(1);
	}

	@Override
	public Object read(ReadBuffer input) throws IOException {
		input.readHeader();
		// isNull is checked only after readHeader has run.
		return input.isNull ? null : readValue(input);
	}

	@Override
	public Object readValue(ReadBuffer input) {
		// Any non-zero byte reads as true; the position is not advanced here.
		final int value = input.buffer[input.position];
		return (value == 0) ? Boolean.FALSE : Boolean.TRUE;
	}

	@Override
	public void writeNull(WriteBuffer out) {
		out.markNull();
	}

	@Override
	public void writeValue(WriteBuffer output) {
		output.size = 1;
	}

}
