package sensors;

import java.net.ProtocolException;

/**
 * Computes a size as a {@code long}.
 */
public interface SizeCalculator {

  /**
   * Throws ProtocolException instead of returning a size.
   */
  long computeSize(Payload payload) throws ProtocolException;
}
