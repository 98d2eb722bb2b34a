package io.toro.coder.job;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Job represents a unit of work to be completed while a progress monitor is
 * reporting progress to a user
 * 
 * @param <T> the type of result returned
 */
public interface CoderJob<T> {

	/**
	 * Code to be executed in the scope of the job's body
	 * 
	 * @param monitor the monitor to be used to report progress and respond to
	 *                cancellation requests
	 * @return T the results from the job, may be <code>null</code>
	 * @throws Exception launches an exception
	 */
	public T executeJob(IProgressMonitor monitor) throws Exception;

	/**
	 * Action to be performed once job is successfully executed.
	 * 
	 * @param monitor the monitor to be used to report progress
	 * @param result  the result from the job
	 */
	public void jobCompleted(IProgressMonitor monitor, T result);

	/**
	 * Action to be performed once job execution is canceled.
	 * 
	 * @param monitor the monitor to be used to report progress
	 */
	public void jobCancelled(IProgressMonitor monitor);

	/**
	 * Action to be performed once job execution throws an Exception.
	 * 
	 * @param monitor the monitor to be used to report progress
	 * @param e       provides the exception thrown by the job
	 */
	public T handleException(IProgressMonitor monitor, Throwable e);

	/**
	 * Sets the cancellation state for this job
	 * 
	 * @param val <code>true</code> if it should be cancelled, false otherwise.
	 * 
	 */
	public void setCanceled(boolean val);

	/**
	 * Gets the cancellation state for this job
	 * 
	 * @return boolean <code>true</code> if the job is cancelled, false otherwise.
	 */
	public boolean isCanceled();
	
	/**
	 * Get the result posted by job execution
	 * 
	 * @return the result of this job, may be <code>null</code>
	 */
	public T getResult();

	/**
	 * Get this job's scheduling rule
	 * 
	 * @return scheduling rule for this job
	 */
	public ISchedulingRule getSchedulingRule();

	/**
	 * Set this job's scheduling rule
	 * 
	 * @param rule the scheduling rule to set for this job
	 */
	public void setSchedulingRule(ISchedulingRule rule);

	/**
	 * Set this job's progress monitor
	 * 
	 * @param monitor the progress monitor for this job
	 */
	public void setMonitor(IProgressMonitor monitor);

	/**
	 * Get this jobs name
	 * 
	 * @return the name of this job
	 */
	public String getJobName();

	/**
	 * Set this job's name
	 * 
	 * @param jobName the name to assign to this job
	 */
	public void setJobName(String jobName);

}
