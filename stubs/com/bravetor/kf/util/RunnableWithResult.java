// Stand-in for the outside library's com.bravetor.kf.util.RunnableWithResult.
package com.bravetor.kf.util;

public abstract class RunnableWithResult<T> implements Runnable {
	private T result;

	protected abstract T runWithResult();

	@Override
	public void run() {
		this.result = runWithResult();
	}

	public T getResult() {
		return this.result;
	}
}
