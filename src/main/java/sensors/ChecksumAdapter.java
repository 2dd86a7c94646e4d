package sensors;

import java.util.zip.Checksum;

/**
 * Adapts a {@link SeededChecksum} to a {@link Checksum}.
 *
 */
class ChecksumAdapter implements Checksum {
	/**
	 * The hash is wrapped directly, so reset and update act on the caller's object.
	 */
	final SeededChecksum hash;

	ChecksumAdapter(SeededChecksum hash) {
		this.hash = hash;
	}

	@Override
	public long getValue() {
		// keeps the low 28 bits of the hash
		return hash.getHash() & 0xfffffffL;
	}

	@Override
	public void reset() {
		hash.reset();
	}

	@Override
	public void update(int b) {
		// Only the low 8 bits of b are hashed.
		byte[] intstr = { (byte) b };
		hash.update(intstr, 0, 1);
	}

	@Override
	public void update(byte[] b, int off, int len) {
		hash.update(b, off, len);
	}

	@Override
	public String toString() {
		return hash.toString();
	}
}
