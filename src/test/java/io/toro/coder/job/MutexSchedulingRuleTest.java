/*
 * Checks that MutexSchedulingRule relates rules only by the identity of their lock object, and
 * that Eclipse jobs sharing one rule never overlap. The first test compares rules directly, and
 * the second schedules two jobs through the runner, then waits for all of them.
 */
package io.toro.coder.job;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.junit.jupiter.api.Test;

class MutexSchedulingRuleTest {

	@Test
	void onlyRulesOnTheSameLockConflict() {
		Object lock = new Object();
		MutexSchedulingRule rule = new MutexSchedulingRule(lock);
		MutexSchedulingRule same = new MutexSchedulingRule(lock);
		MutexSchedulingRule other = new MutexSchedulingRule(new Object());
		// A MultiRule wrapping a same-lock rule is expected neither to conflict with the rule nor
		// to be contained by it.
		ISchedulingRule multi = new MultiRule(new ISchedulingRule[] { same });

		assertTrue(rule.isConflicting(same) && rule.contains(same));
		assertFalse(rule.isConflicting(other) || rule.contains(other));
		assertFalse(rule.isConflicting(multi) || rule.contains(multi));
	}

	@Test
	void jobsOnOneLockNeverOverlap() throws Exception {
		// Any object can serve as the lock; here it is the test instance.
		MutexSchedulingRule rule = new MutexSchedulingRule(this);
		List<String> steps = new CopyOnWriteArrayList<>();

		for (String name : List.of("a", "b")) {
			CoderJob<Void> job = AbstractCoderJob.createSimpleJob(monitor -> {
				steps.add(name + " starts");
				// The sleep widens the window in which an overlap would show in steps.
				Thread.sleep(100);
				steps.add(name + " ends");
			});
			job.setSchedulingRule(rule);
			CoderJobRunner.getInstance().runJob(name, job);
		}
		// A null family matches every job, so this waits until both jobs are finished.
		Job.getJobManager().join(null, null);

		// Either order passes; the only failure is one job starting before the other has ended.
		assertTrue(steps.equals(List.of("a starts", "a ends", "b starts", "b ends"))
				|| steps.equals(List.of("b starts", "b ends", "a starts", "a ends")), steps::toString);
	}
}
