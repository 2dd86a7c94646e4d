/*
 * Wraps a sensor's collect call so that a result or an error artifact is always stored.
 */
package sensors;

import android.content.Context;

import com.belnovia.viaprotect.model.Artifact;

/**
 * A sensor that collects in one call: start() stores what collect() returns, or the error it threw.
 */
public abstract class BaseSensor extends SensorTask implements Collector {

	public BaseSensor(Context context, String artifactName) {
		super(context, artifactName);
	}

	@Override
	public void start() {
		try {
			// Stores into the artifact field inherited from SensorTask.
			artifact = collect();
		} catch (Exception e) {
			// Runtime exceptions are caught too, so a failing sensor still yields an error
			// artifact instead of aborting the run.
			artifact = recordError(null, e.getMessage(), e);
		}
	}

	/**
	 * Collection for sensors that override start() instead.
	 */
	public Artifact collect2() {
		return null;
	}
}
