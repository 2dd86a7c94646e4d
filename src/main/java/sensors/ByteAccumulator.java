/*
 * Collects byte slices into one growable array and decodes the collected bytes into a String;
 * reset reuses the same storage.
 */
package sensors;

import java.nio.charset.Charset;

/**
 * Used to accumulate bytes.
 */
public class ByteAccumulator {
  private byte[] buffer;
  private int count;

  public ByteAccumulator(int capacity) {
    buffer = new byte[capacity];
  }

  public void reset() {
    count = 0;
  }

  public void write(byte[] b, int off, int len) {
    // Grows when the total would reach capacity, doubling the needed size: count 6 plus len 4 into
    // 10 slots gives 20.
    if (count + len >= buffer.length) {
      byte[] newbuf = new byte[(count + len) * 2];
      System.arraycopy(buffer, 0, newbuf, 0, count);
      buffer = newbuf;
    }
    System.arraycopy(b, off, buffer, count, len);
    count += len;
  }

  public String decode(Charset charset) {
    return new String(buffer, 0, count, charset);
  }
}
