/*
 * Declares a handle to work yielding a T that can be cancelled, awaited or read.
 */
package us.calvofen.util.cropimage;

import java.util.concurrent.ExecutionException;

public interface Cancelable<T> {
	public boolean requestCancel();
    public void await() throws InterruptedException;
    public T get() throws InterruptedException, ExecutionException;
}
