/*
 * Gives CoderJob implementations a base that keeps the job's name, cancel flag, last result,
 * scheduling rule and progress monitor in fields, so subclasses only supply executeJob. The
 * runner's callbacks write into this state: jobCompleted stores the result that getResult returns,
 * and jobCancelled sets the flag that isCanceled reads. Failures are forwarded to a
 * JobExceptionHandlerProvider found in the OSGi service registry. Static factories wrap a lambda
 * in an anonymous job so callers need not subclass.
 */
package io.toro.coder.job;

import io.toro.coder.job.internal.JobExceptionHandlerProvider;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public abstract class AbstractCoderJob<T> implements CoderJob<T> {

	protected String jobName;
	/**
	 * Set by jobCancelled or setCanceled; only setCanceled(false) clears it again.
	 */
	protected boolean canceled;
	protected T jobResult;
	protected ISchedulingRule schedulingRule;
	/**
	 * Kept only so setCanceled can pass cancellation on to the running monitor; it stays null
	 * until setMonitor is called, which the runner does just before executeJob.
	 */
	private IProgressMonitor monitor;

	@Override
	public void jobCompleted(IProgressMonitor monitor, T jobResult) {
		this.jobResult = jobResult;
	}

	@Override
	public void jobCancelled(IProgressMonitor monitor) {
		this.canceled = true;
	}

	@Override
	public T handleException(IProgressMonitor monitor, final Throwable jobException) {
		// Each lookup step may come up empty: no bundle outside OSGi, no context while the bundle
		// is inactive, or no registered service. Any gap skips handling silently, and the method
		// always returns null.
		Bundle bundle = FrameworkUtil.getBundle(JobExceptionHandlerProvider.class);

		if (bundle != null) {
			BundleContext bundleContext = bundle.getBundleContext();

			if (bundleContext != null) {
				ServiceReference<JobExceptionHandlerProvider> exceptionHandlerProviderRef = bundleContext
						.getServiceReference(JobExceptionHandlerProvider.class);

				if (exceptionHandlerProviderRef != null) {
					JobExceptionHandlerProvider exceptionHandlerProvider = bundleContext
							.getService(exceptionHandlerProviderRef);
					if (exceptionHandlerProvider != null) {
						try {
							exceptionHandlerProvider.handle(this, jobException);
						} finally {
							// Releases the reference even when a handler throws, balancing the
							// getService call.
							bundleContext.ungetService(exceptionHandlerProviderRef);
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public void setCanceled(boolean val) {
		this.canceled = val;

		// Cancelling the job also cancels its monitor, which the runner polls in order to cancel
		// the running future.
		if (monitor != null) {
			monitor.setCanceled(val);
		}
	}

	@Override
	public boolean isCanceled() {
		return this.canceled;
	}

	@Override
	public T getResult() {
		return this.jobResult;
	}

	@Override
	public ISchedulingRule getSchedulingRule() {
		return this.schedulingRule;
	}

	@Override
	public void setSchedulingRule(ISchedulingRule rule) {
		this.schedulingRule = rule;
	}

	@Override
	public void setMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public String getJobName() {
		return jobName;
	}

	@Override
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	/**
	 * The function's return value becomes the job result; the createSimpleJob variants always
	 * yield null, and the runner treats null as no result.
	 */
	public static <T> CoderJob<T> createJob(Function<IProgressMonitor, T> function) {
		return new AbstractCoderJob<T>() {

			@Override
			public T executeJob(IProgressMonitor monitor) throws Exception {
				return function.apply(monitor);
			}

		};
	}

	public static CoderJob<Void> createSimpleJob(Consumer<IProgressMonitor> consumer) {
		return new AbstractCoderJob<Void>() {

			@Override
			public Void executeJob(IProgressMonitor monitor) throws Exception {
				consumer.accept(monitor);
				return null;
			}
		};
	}

	public static CoderJob<Void> createSimpleJob(CheckedConsumer<IProgressMonitor> consumer) {
		// Delegates to the Consumer overload, so the job behaves exactly like one built from a
		// plain Consumer.
		return createSimpleJob((Consumer<IProgressMonitor>) consumer);
	}
	
	public static <T> CoderJob<T> createFutureJob(Function<IProgressMonitor, CompletableFuture<T>> function) {
		return new FutureCoderJob<T>() {

			@Override
			public T executeJob(IProgressMonitor monitor) throws Exception {
				// The future goes to setFuture before the blocking get, so the job holds it while
				// it waits. A failure of the future leaves get as an ExecutionException, which
				// reaches handleException.
				CompletableFuture<T> future = function.apply(monitor);
				setFuture(future);
				return future.get();
			}
		};
	}
	
}
