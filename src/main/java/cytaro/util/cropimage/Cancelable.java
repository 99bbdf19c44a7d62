package cytaro.util.cropimage;

import java.util.concurrent.ExecutionException;

/**
 * Cancelable is a interface that defines the behavior of a operation which
 * could be canceled.
 */
public interface Cancelable<T> {

	/**
	 * Waits for the completion of the operation.
	 * 
	 * @throws InterruptedException
	 *             if this method detects an interrupt.
	 */
	public void await() throws InterruptedException;

	/**
	 * Requests cancel. Cancel a request will stop actively waiting for the
	 * completion of the request. However the request itself may keep on until
	 * done.
	 * 
	 * It is possible that a request is cancelled but it's result get delivered,
	 * Use the return value of the request to check.
	 * 
	 * @return true if the request could be cancelled and false if there is
	 *         nothing to cancel.
	 */
	public boolean requestCancel();

	/**
	 * get the result of the operation
	 * 
	 * @return the result of the operation
	 * @throws ExecutionException
	 *             if the operation throw an exception and the operation is NOT
	 *             real cancel by calling cancel()
	 */
	public T get() throws InterruptedException, ExecutionException;
}
