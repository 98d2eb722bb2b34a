/*
 * Runs CoderJob instances either as scheduled Eclipse Jobs or directly against a caller's monitor,
 * on one shared cached thread pool. makeJob wraps a CoderJob in an Eclipse Job whose body calls
 * runJob with that Job's monitor. runJob executes the work through run, which also starts a
 * watcher that cancels the future once the monitor is cancelled. The outcome is routed to
 * jobCancelled, handleException or jobCompleted while the calling thread blocks.
 */
package io.toro.coder.job;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public final class CoderJobRunner {

	private static CoderJobRunner jobRunner;

	private ExecutorService executor;

	private CoderJobRunner() {
		// Each job holds two pool threads at once, the worker and the cancellation watcher.
		this.executor = Executors.newCachedThreadPool();

	}

	public <T> void runJob(String taskName,  
							CoderJob<T> coderJob, 
							boolean systemJob) {
		
		Job job = makeJob(taskName, coderJob);
	
		if (systemJob) {
			job.setSystem(true);
		}
	
		job.schedule();
	}

	public <T> void runJob(String taskName, CoderJob<T> coderJob) {	
		runJob(taskName, coderJob, true);
	}

	

	public <T> void runJob(IProgressMonitor monitor,
			CoderJob<T> coderJob) throws InterruptedException, ExecutionException, CancellationException{
		
		// Cancellation calls jobCancelled and yields null. A failure arrives as a
		// CompletionException, and its cause goes to handleException. Only a non-null value
		// reaches jobCompleted, so a job returning null never triggers it.
		run(monitor, () -> executeJob(monitor, coderJob), 100)
			.exceptionally(e -> {
				
				if (e instanceof CancellationException) {
					coderJob.jobCancelled(monitor);
				} else if (e instanceof CompletionException) {
					return coderJob.handleException(monitor, e.getCause());
				}
				
				
				return null;
			})
			.thenAccept(jobResult -> {
		
				if (jobResult != null) {
					coderJob.jobCompleted(monitor, jobResult);
				}
			})
			.get();
	}
	
	
	public <T> CompletableFuture<T> run(IProgressMonitor monitor,
										  Supplier<T> resultSupplier,
										  long pollInterval) {

		// create the future that will be returned
		CompletableFuture<T> future = CompletableFuture.supplyAsync(resultSupplier, executor);

		// run a task that checks whether the monitor has been cancelled
		// and if it has, cancels the future
		checkMonitorCanceled(monitor, future, pollInterval);

		return future;
	}
	
	public <T> void checkMonitorCanceled(IProgressMonitor monitor,
										 					Future<T> future,
										 					long pollInterval) {
		executor.execute(() -> {

			// With the 100 ms interval that runJob passes, a cancelled monitor is noticed within
			// about 100 ms; an interrupt is printed and the loop goes on.
			while(! future.isDone()) {
				
				try {
					
					if (monitor.isCanceled()) {
						future.cancel(true);
					}
					
					Thread.sleep(pollInterval);
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public <T> Job makeJob(String taskName, CoderJob<T> coderJob) {

		coderJob.setJobName(taskName);

		// create the job that will execute our coder job's context
		Job job = Job.create(taskName, (monitor) -> {

			// begin the task
			monitor.beginTask(taskName, IProgressMonitor.UNKNOWN);

			try {
				
				runJob(monitor, coderJob);
	
				return Status.OK_STATUS;
			} catch (ExecutionException e) {

				return new Status(IStatus.ERROR, getClass().getPackage().getName(), e.getCause().getMessage(), e.getCause());
				
			} catch (InterruptedException | CancellationException e) {
			
				return Status.CANCEL_STATUS;
			}
		});

		if (coderJob.getSchedulingRule() != null) {
			job.setRule(coderJob.getSchedulingRule());
		}
		
		return job;
	}

	private <T> T executeJob(IProgressMonitor monitor, CoderJob<T> coderJob) throws CompletionException {

		try {

			coderJob.setMonitor(monitor);
			return coderJob.executeJob(monitor);
		} catch (Exception e) {
			// Wrapping lets a checked exception leave the Supplier and keeps it as the cause that
			// runJob hands to handleException.
			throw new CompletionException(e);
		}
	}

	public ExecutorService getExecutor() {
		return this.executor;
	}

	public static CoderJobRunner getInstance() {

		if (jobRunner == null) {
			jobRunner = new CoderJobRunner();
		}

		return jobRunner;
	}

}
