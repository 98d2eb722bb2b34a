/*
 * Runs two jobs that produce values and two jobs that share a MutexSchedulingRule, then waits for
 * every job and prints the results. The shared rule makes the two step jobs run one after the
 * other, so steps never shows them interleaved.
 */
package io.toro.coder.job.example;

import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.CoderJob;
import io.toro.coder.job.CoderJobRunner;
import io.toro.coder.job.MutexSchedulingRule;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs jobs as a plug-in would: two of them share one lock, so they run one after the other.
 */
public class CoderJobExample {

	public static void main(String[] args) throws Exception {
		CoderJobRunner runner = CoderJobRunner.getInstance();
		List<String> steps = new CopyOnWriteArrayList<>();

		// The result is 6 × 7 = 42.
		CoderJob<Integer> sum = AbstractCoderJob.createJob(monitor -> 6 * 7);
		CoderJob<String> greeting = AbstractCoderJob
				.createFutureJob(monitor -> CompletableFuture.supplyAsync(() -> "hello from a future"));
		// The steps list doubles as the lock object, because only its identity matters to the
		// rule.
		MutexSchedulingRule rule = new MutexSchedulingRule(steps);
		CoderJob<Void> first = step(steps, "first", rule);
		CoderJob<Void> second = step(steps, "second", rule);

		runner.runJob("sum", sum);
		runner.runJob("greeting", greeting);
		runner.runJob("first", first);
		runner.runJob("second", second);
		// Waits for all four jobs, so every getResult below sees a finished job.
		Job.getJobManager().join(null, null);

		System.out.println("sum: " + sum.getResult());
		System.out.println("greeting: " + greeting.getResult());
		System.out.println("steps on one lock: " + steps);
		runner.getExecutor().shutdown();
	}

	private static CoderJob<Void> step(List<String> steps, String name, MutexSchedulingRule rule) {
		CoderJob<Void> job = AbstractCoderJob.createSimpleJob(monitor -> {
			steps.add(name + " starts");
			// The sleep gives an overlap time to show if the rule failed to serialize the jobs.
			Thread.sleep(200);
			steps.add(name + " ends");
		});
		job.setSchedulingRule(rule);
		return job;
	}
}
