package re.notifica;

/** Gets an asynchronous call's result on the main thread. */
public interface NotificareCallback<T> {

	void onSuccess(T result);

	/**
	 * Each request calls exactly one of onSuccess and onError.
	 */
	void onError(NotificareError error);
}
