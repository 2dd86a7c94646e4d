/*
 * Stores a long-running sensor's result on it, writing the artifact before the volatile done flag
 * so the thread polling done in start() also sees the artifact.
 */
package sensors;

import com.belnovia.viaprotect.model.Artifact;

class LongRunningResultHandler implements LongRunningSensor.ResultListener {
	final LongRunningSensor sensor;
	
	LongRunningResultHandler(LongRunningSensor sensor) {
		this.sensor = sensor;
	}
	
	@Override
	public void onResult(Artifact result) {
		sensor.artifact = result;
		sensor.done = true;
	}
	
	@Override
	public void onTimestampedResult(Artifact result) {
		sensor.artifact = result;
		sensor.artifact.setTimestamp(System.currentTimeMillis());
		sensor.done = true;
	}
}
