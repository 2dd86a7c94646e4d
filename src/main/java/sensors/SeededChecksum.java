package sensors;

import java.util.zip.Checksum;

/**
 * Base class for seeded 32-bit hash functions.
 */
public abstract class SeededChecksum {
	int seed;
	
	@Override
	public String toString() {
	  return getClass().getSimpleName()+"(seed="+seed+")";
	}
	
	/**
	 * Update the hash with some data.
	 */
	public abstract void update(byte buf[], int off, int len);



	/**
	 * @return the current 32-bit hash.
	 */
	public abstract int getHash();
	
	/**
   * Resets the hash state.
   */
  public abstract void reset();
	
	/**
	 * @return a Checksum based on this hash.
	 */
	public final Checksum asChecksum() {
		// Each call makes a new adapter over this same object, so updates or resets through it
		// change this hash.
		return new ChecksumAdapter(this);
	}

	/**
	 * Produces one hash function for each seed.
	 */
	interface Factory {
		/**
		 * @return a hash function for the given seed.
		 */
		SeededChecksum create(int seed);
	}
}
