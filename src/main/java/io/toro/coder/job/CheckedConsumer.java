/*
 * Lets a lambda that throws a checked exception stand in for a plain Consumer, with the exception
 * passing through unwrapped.
 */
package io.toro.coder.job;

import java.util.function.Consumer;

/**
 * Consumer whose body may throw a checked exception. accept rethrows that exception unchecked, so
 * it reaches the runner and handleException as it was thrown.
 *
 * @param <T> the type of the input
 */
@FunctionalInterface
public interface CheckedConsumer<T> extends Consumer<T> {

	/**
	 * Code to be executed with the given input
	 * 
	 * @param t the input
	 * @throws Exception launches an exception
	 */
	public void acceptChecked(T t) throws Exception;

	@Override
	public default void accept(T t) {
		try {
			acceptChecked(t);
		} catch (Exception e) {
			// E is inferred as RuntimeException, so no throws clause is needed; erasure turns the
			// cast in rethrow into a no-op, and the original exception object leaves accept.
			CheckedConsumer.<RuntimeException>rethrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <E extends Exception> void rethrow(Exception e) throws E {
		throw (E) e;
	}
}
