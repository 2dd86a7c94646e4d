package sensors;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * A handful of IO utilities.
 */
public class IoUtils {

    /** The platform file separator character. */
	  public static final char FILE_SEPARATOR_CHAR = File.separatorChar;
    
	  /** The platform dependent line separator string. */
	  static public final String LINE_SEPARATOR;
	  
	  
	
	  
	  static {
	      // println writes the platform line separator, e.g. "\n" or "\r\n", which is captured
	      // here; 4 is only the initial capacity.
	      StringWriter buf = new StringWriter(4);
	      PrintWriter out = new PrintWriter(buf);
	      out.println();
	      LINE_SEPARATOR = buf.toString();
	  }


    /**
     * Closes an input stream, ignoring any IOException.
     *
     * @param closeable The closeable to be closed.
     */
    public static void closeQuietly(InputStream closeable) {
        try {

            // A null stream is accepted and nothing happens.
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
            // ignored on purpose
        }
    }

    /**
     * Read a stream into a string.
     *
     * @param is The inputStream.
     * @throws IOException In case of an I/O error.
     */
    public static String readToString(InputStream is) throws IOException {
        // The stream is not closed here; the caller still owns it.
        final StringWriter sw = new StringWriter();
        copy(is, sw);
        return sw.toString();
    }

    /**
     * Copies bytes from an <code>InputStream</code> to characters on a <code>Writer
     * </code> using the default character encoding of the platform.
     *
     * This method uses {@link InputStreamReader}.
     *
     * @param input the <code>InputStream</code> to read from
     * @param output the <code>Writer</code> to write to
     * @throws NullPointerException if the input or output is null
     * @throws IOException if an I/O error occurs
     */
    public static void copy(InputStream input, Writer output) throws IOException {
        // Decodes with the platform default charset, so the same bytes can give different text on
        // other systems; the reader is not closed.
        final InputStreamReader isr = new InputStreamReader(input);
        copyChars(isr, output);
    }

    /**
     * Copies chars from a <code>Reader</code> to a <code>Writer</code>.
     * <p>
     * This method buffers the input internally, so there is no need to use a
     * <code>BufferedReader</code>.
     *
     * @param input the <code>Reader</code> to read from
     * @param output the <code>Writer</code> to write to
     * @return the number of chars copied, or -1 if it does not fit in an int
     *
     * @throws NullPointerException if the input or output is null
     * @throws IOException if an I/O error occurs
     */
    public static int copyChars(Reader input, Writer output)
        throws IOException {
        long count = copyCharsLong(input, output);
        // Counts beyond int range are reported as -1, though every char has still been copied.
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    /**
     * Copies chars from a <code>Reader</code> to a <code>Writer</code>.
     * <p>
     * This method buffers the input internally, so there is no need to use a
     * <code>BufferedReader</code>.
     * @param input the <code>Reader</code> to read from
     * @param output the <code>Writer</code> to write to
     * @throws NullPointerException if the input or output is null
     * @throws IOException if an I/O error occurs
     */
    public static long copyCharsLong(Reader input, Writer output) throws IOException {
        // Up to 4096 chars per read; a read may return fewer.
        char[] buffer = new char[4096];
        long count = 0;
        int n = 0;
        // Loops until end of stream; output is neither flushed nor closed here.
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }


}
