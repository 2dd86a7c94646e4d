/*
 * The interface through which SensorTaskExecutor runs a sensor and takes its result.
 */
package sensors;

import com.belnovia.viaprotect.model.Artifact;

/**
 * A sensor as SensorTaskExecutor runs it: run() collects, getArtifact() hands over the result, and
 * collect() is called once more after a successful run.
 */
public interface Collector {
	void run();

	Artifact getArtifact();

	Artifact collect();
}
