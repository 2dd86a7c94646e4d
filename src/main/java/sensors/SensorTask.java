/*
 * Shared base of the sensors. A subclass's start() stores its result in the protected artifact
 * field, and run() just calls start(). getArtifact() and collect() hand that field back, which is
 * null unless something has set it. recordError attaches an error message to an artifact and, when
 * a cause is given, its stack trace text.
 */
package sensors;

import android.content.Context;

import com.belnovia.viaprotect.model.Artifact;

/**
 * Base of every sensor: start() fills artifact, which run() and getArtifact() hand to the executor.
 */
public abstract class SensorTask {
	protected final Context context;
	protected Artifact artifact;
	private final String artifactName;

	public SensorTask(Context context, String artifactName) {
		this.context = context;
		this.artifactName = artifactName;
	}

	public abstract void start();

	public String getName() {
		return artifactName;
	}

	public void run() {
		start();
	}

	public Artifact getArtifact() {
		return artifact;
	}

	/**
	 * The collected artifact; sensors that collect here override it.
	 */
	public Artifact collect() {
		return artifact;
	}

	/**
	 * Adds the error to the given artifact, or to a new one named after the sensor, and returns it.
	 */
	protected Artifact recordError(Artifact target, String message, Throwable cause) {
		Artifact result = target != null ? target : new Artifact(getName());
		result.addProperty("error", message);
		if (cause != null) {
			result.addProperty("stacktrace", Logger.stackTraceToString(cause));
		}
		return result;
	}
}
