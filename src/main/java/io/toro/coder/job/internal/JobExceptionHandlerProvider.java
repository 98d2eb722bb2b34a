/*
 * Collects each registered JobExceptionHandler service and passes every job failure to all of
 * them; AbstractCoderJob.handleException looks up this component and calls handle.
 */
package io.toro.coder.job.internal;

import io.toro.coder.job.CoderJob;
import io.toro.coder.job.JobExceptionHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * Provides an OSGI based plugin framework to report job exceptions.
 * 
 */
@Component (service=JobExceptionHandlerProvider.class)
public class JobExceptionHandlerProvider {

	private List<JobExceptionHandler> exceptionHandlers;

	public JobExceptionHandlerProvider() {
		// The copy-on-write list lets handlers be bound or unbound while handle iterates, since
		// each loop walks a snapshot.
		this.exceptionHandlers = new CopyOnWriteArrayList<>();
	}

	@Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MULTIPLE)
	void addEventHandler(JobExceptionHandler exceptionHandler) {
		this.exceptionHandlers.add(exceptionHandler);
	}

	void removeEventHandler(JobExceptionHandler exceptionHandler) {
		this.exceptionHandlers.remove(exceptionHandler);
	}

	public void handle(CoderJob<?> job, Throwable exception) {

		// Handlers run in list order on the caller's thread; one that throws ends the loop, and
		// the exception reaches the caller.
		for (JobExceptionHandler handler: this.exceptionHandlers) {
			handler.handleJobException(job, exception);
		}
	}

}
