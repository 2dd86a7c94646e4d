/*
 * Measures elapsed wall-clock milliseconds between start and stop, and formats a duration as
 * minutes, seconds and milliseconds.
 */
package sensors;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Stopwatch {
    private long startTime;
    private long stopTime;
    private State state;

    public void start() {
        this.state = State.STARTED;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Returns -1 unless start was called since the last stop, so a second stop in a row gives -1.
     */
    public long stop() {
        this.stopTime = System.currentTimeMillis();

        // Set time elapsed.
        if (this.state == State.STARTED) {
            this.state = State.STOPPED;
            return this.stopTime - this.startTime;
        } else {
            return -1;
        }
    }

    /**
     * Formatting in UTC applies no zone offset. Minutes wrap at 60, so 3,723,456 ms formats as
     * "02:03:456".
     */
    public static String formatTime(long time) {
        SimpleDateFormat format = new SimpleDateFormat("mm:ss:SSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    enum State {STOPPED, STARTED}

}
