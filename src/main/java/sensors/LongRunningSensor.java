/*
 * Base for sensors whose result arrives through a ResultListener. Subclasses implement
 * collect(listener), and start() calls it with the shared LongRunningResultHandler, then waits on
 * the done flag that handler sets. On timeout or an Exception the artifact is replaced by an error
 * record, and onFinished() runs afterwards.
 */
package sensors;

import android.content.Context;

import com.belnovia.viaprotect.model.Artifact;

import java.io.IOException;

/**
 * start() blocks its thread: it runs collect, then polls until the listener marks the sensor done,
 * the timeout passes or the thread is interrupted (its flag is kept).
 */
public abstract class LongRunningSensor extends SensorTask implements Collector {
	private long sleepInterval = 1000L;
	private long timeout = 1000L * 10L;
	final ResultListener listener;
	/**
	 * Volatile because the listener may set it from a thread other than the one polling in
	 * start().
	 */
	volatile boolean done = false;
	
	public LongRunningSensor(Context context, String artifactName) {
		super(context, artifactName);
		this.listener = new LongRunningResultHandler(this);
	}

	protected void onFinished() {
	}

	@Override
	public void start() {
		try {
			done = false;
			// Counts poll intervals rather than measured time: with the defaults of 1000 ms and
			// 10000 ms the loop pauses at most ten times.
			long timeWaited = 0;
			collect(listener);
			while (!done && timeWaited < getTimeout() && !Thread.currentThread().isInterrupted()) {
				pause();
				timeWaited += getPollInterval();
			}
			Logger.warn("finished long running sensor "+toString()+" completed:"+done+" timeWaited:"+timeWaited);
			if (!done) {
				artifact = recordError(null,
						"Timeout. Wait time " + getTimeout() + "ms exceeded.",
						null);
			}
		} catch (Exception e) {
			artifact = recordError(null, e.getMessage(), e);
		}
		onFinished();
	}

	protected abstract void collect(final ResultListener resultListener) throws IOException;

	protected long getTimeout() {
		return this.timeout;
	}

	protected long getPollInterval() {
		return this.sleepInterval;
	}
	
	private void pause() {
		try {
			Thread.sleep(getPollInterval());
		} catch (InterruptedException e) {
			Logger.warn(
					"Waiting for result failed: " + e.getMessage(), e);
			Thread.currentThread().interrupt();
		}
	}

	public interface ResultListener {
		void onResult (Artifact result);
		void onTimestampedResult (Artifact result);
	}
}
