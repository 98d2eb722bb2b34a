/*
 * Scheduling rule that makes Eclipse jobs run one at a time when their rules share the same lock
 * object.
 */
package io.toro.coder.job;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

public class MutexSchedulingRule implements ISchedulingRule {
	
	private Object lock;

	public MutexSchedulingRule(Object lock) {
		this.lock = lock;
	}
	
	
	@Override
	public boolean contains(ISchedulingRule rule) {
		
		
		if (rule instanceof MutexSchedulingRule) {
			
			// Compares by identity, not equals: rules built from distinct but equal objects
			// neither contain nor conflict, and other rule types never match.
			if (this.lock == ((MutexSchedulingRule) rule).lock) {
				return true;
			} else {
				return false;
			}
			
		} else {
			return false;
		}
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {

		if (rule instanceof MutexSchedulingRule) {
			
			if (this.lock == ((MutexSchedulingRule) rule).lock) {
				return true;
			} else {
				return false;
			}
			
		} else {
			return false;
		}
	}

}
