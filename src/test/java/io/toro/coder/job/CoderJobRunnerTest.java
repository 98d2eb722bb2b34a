/*
 * Drives the shared CoderJobRunner in two ways. runJob with a name schedules an Eclipse Job, and
 * the test waits for that job's done event through whenDone. runJob with a monitor is expected to
 * be settled when it returns, since the assertions follow right after the call. RecordingJob logs
 * which callbacks the runner makes and in what order, so each test can check the exact sequence
 * for success, failure and cancel.
 */
package io.toro.coder.job;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.junit.jupiter.api.Test;

class CoderJobRunnerTest {

	/**
	 * A singleton shared by every test, so each test gives its jobs distinct names for whenDone to
	 * match on.
	 */
	private final CoderJobRunner runner = CoderJobRunner.getInstance();

	@Test
	void runJobSchedulesAnEclipseJob() throws Exception {
		CoderJob<Integer> job = AbstractCoderJob.createJob(monitor -> 42);
		// The listener is registered before runJob, so the done event cannot fire before anyone is
		// listening.
		CompletableFuture<IJobChangeEvent> visible = whenDone("visible");
		runner.runJob("visible", job, false);

		// Passing false gives a user-visible job; the two-argument form at 107 is expected to give
		// a system job.
		assertFalse(visible.get(30, SECONDS).getJob().isSystem());
		assertEquals(42, job.getResult());
		assertEquals("visible", job.getJobName());

		CompletableFuture<IJobChangeEvent> system = whenDone("system");
		runner.runJob("system", AbstractCoderJob.createJob(monitor -> 1));
		assertTrue(system.get(30, SECONDS).getJob().isSystem());
	}

	@Test
	void failureEscapingTheCallbacksGivesAnErrorStatus() throws Exception {
		IllegalStateException broken = new IllegalStateException("broken callback");
		RecordingJob job = new RecordingJob(monitor -> "done") {

			@Override
			public void jobCompleted(IProgressMonitor monitor, String result) {
				// Throws after the work has succeeded, so the failure comes from the callback and
				// not the job body.
				throw broken;
			}
		};
		CompletableFuture<IJobChangeEvent> done = whenDone("escapes");
		runner.runJob("escapes", job);
		IStatus status = done.get(30, SECONDS).getResult();

		assertEquals(IStatus.ERROR, status.getSeverity());
		// The same exception object must be carried in the job's status, not a wrapper.
		assertSame(broken, status.getException());
	}

	@Test
	void runJobWithMonitorHandsFailuresToHandleException() throws Exception {
		Function<IProgressMonitor, String> failing = monitor -> {
			throw new IllegalStateException("failed");
		};
		RecordingJob recovered = new RecordingJob(failing);
		// A non-null recovery value is handed on to jobCompleted, so the expected log is "failed"
		// followed by "completed recovered".
		recovered.recovery = "recovered";
		runner.runJob(new NullProgressMonitor(), recovered);
		assertEquals(List.of("failed", "completed recovered"), recovered.calls);

		// With recovery left null, the failure is logged, jobCompleted is never called and the
		// result stays null.
		RecordingJob dropped = new RecordingJob(failing);
		runner.runJob(new NullProgressMonitor(), dropped);
		assertEquals(List.of("failed"), dropped.calls);
		assertNull(dropped.getResult());
	}

	@Test
	void cancelledMonitorCallsJobCancelledOnly() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		RecordingJob job = new RecordingJob(monitor -> {
			// The work cancels its own monitor and then blocks until release opens, which happens
			// only after runJob has returned.
			monitor.setCanceled(true);
			try {
				release.await(30, SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return "late";
		});
		// runJob must therefore notice the cancelled monitor and return without waiting for the
		// work to finish.
		runner.runJob(new NullProgressMonitor(), job);
		release.countDown();

		// The late "late" result never reaches jobCompleted; only jobCancelled is logged.
		assertEquals(List.of("cancelled"), job.calls);
		assertTrue(job.isCanceled());
	}

	@Test
	void setCanceledCancelsTheMonitorAndTheFuture() throws Exception {
		CompletableFuture<String> never = new CompletableFuture<>();
		CoderJob<String> job = AbstractCoderJob.createFutureJob(monitor -> never);
		CompletableFuture<IJobChangeEvent> done = whenDone("future");
		runner.runJob("future", job);

		// the job thread waits in never.get() once it is a dependent of never
		while (never.getNumberOfDependents() == 0) {
			Thread.sleep(10);
		}
		// Expected to cancel the job's monitor and, through FutureCoderJob, the future, so the
		// done event can arrive.
		job.setCanceled(true);
		done.get(30, SECONDS);
		assertTrue(never.isCancelled());
		assertNull(job.getResult());
	}

	@Test
	void factoriesRunTheirFunction() throws Exception {
		NullProgressMonitor monitor = new NullProgressMonitor();
		// The job's result is the value of the future that the function returns.
		CoderJob<String> future = AbstractCoderJob.createFutureJob(m -> CompletableFuture.completedFuture("from future"));
		runner.runJob(monitor, future);
		assertEquals("from future", future.getResult());

		List<IProgressMonitor> seen = new CopyOnWriteArrayList<>();
		Consumer<IProgressMonitor> consumer = seen::add;
		runner.runJob(monitor, AbstractCoderJob.createSimpleJob(consumer));
		// The consumer receives the very monitor passed to runJob.
		assertEquals(List.of(monitor), seen);

		IOException failure = new IOException("disk full");
		CoderJob<Void> checked = AbstractCoderJob.createSimpleJob(m -> {
			throw failure;
		});
		// Called directly rather than through the runner, the checked exception leaves executeJob
		// as the same object, unwrapped.
		assertSame(failure, assertThrows(IOException.class, () -> checked.executeJob(monitor)));
	}

	/**
	 * Listens on the global job manager and completes with the first done event whose job name
	 * matches.
	 */
	private static CompletableFuture<IJobChangeEvent> whenDone(String name) {
		CompletableFuture<IJobChangeEvent> done = new CompletableFuture<>();
		Job.getJobManager().addJobChangeListener(new JobChangeAdapter() {

			@Override
			public void done(IJobChangeEvent event) {
				if (event.getJob().getName().equals(name)) {
					// Removing itself keeps listeners from one test out of later tests.
					Job.getJobManager().removeJobChangeListener(this);
					done.complete(event);
				}
			}
		});
		return done;
	}

	/**
	 * Records the callbacks that the runner makes, in order.
	 */
	private static class RecordingJob extends AbstractCoderJob<String> {

		private final Function<IProgressMonitor, String> work;
		/**
		 * Thread-safe because callbacks may run on a job thread while the test thread reads the
		 * list.
		 */
		private final List<String> calls = new CopyOnWriteArrayList<>();
		/**
		 * What handleException returns; null unless a test sets it.
		 */
		private String recovery;

		RecordingJob(Function<IProgressMonitor, String> work) {
			this.work = work;
		}

		@Override
		public String executeJob(IProgressMonitor monitor) {
			return work.apply(monitor);
		}

		@Override
		public void jobCompleted(IProgressMonitor monitor, String result) {
			calls.add("completed " + result);
			// The super calls keep the base class's handling of results and cancels.
			super.jobCompleted(monitor, result);
		}

		@Override
		public void jobCancelled(IProgressMonitor monitor) {
			calls.add("cancelled");
			super.jobCancelled(monitor);
		}

		@Override
		public String handleException(IProgressMonitor monitor, Throwable e) {
			calls.add(e.getMessage());
			return recovery;
		}
	}
}
