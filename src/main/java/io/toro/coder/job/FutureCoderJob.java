/*
 * Adds cancellation of a stored future to the job's cancel callback, on top of the base handling.
 */
package io.toro.coder.job;

import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Job whose work is a future. Its thread waits in future.get() and cannot poll the monitor, so
 * cancelling the job cancels the stored future as well, which frees that thread.
 */
public abstract class FutureCoderJob<T> extends AbstractCoderJob<T> {

	/**
	 * Null until setFuture is called; while null, cancelling touches only the base job.
	 */
	private CompletableFuture<T> future;

	public void setFuture(CompletableFuture<T> future) {
		this.future = future;
	}

	@Override
	public void jobCancelled(IProgressMonitor monitor) {
		super.jobCancelled(monitor);

		if (future != null) {
			// Cancelling completes the future exceptionally, so a thread blocked in get() returns
			// at once.
			future.cancel(true);
		}
	}
}
