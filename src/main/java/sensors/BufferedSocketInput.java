/*
 * Lets a reader check for buffered bytes before blocking on a read.
 */
package sensors;

/**
 * Socket input that can tell whether bytes are already buffered.
 */
public interface BufferedSocketInput {
    boolean hasBufferedData();
}
