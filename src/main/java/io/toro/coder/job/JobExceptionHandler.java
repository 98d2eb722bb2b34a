package io.toro.coder.job;

/**
 * Uses the OSGi service registry to provide a plugin facility for handling
 * exceptions thrown by Jobs
 *
 */
public interface JobExceptionHandler {

	/**
	 * Called for each exception a job reports through the provider.
	 */
	public void handleJobException(CoderJob<?> job, Throwable exception);
}
