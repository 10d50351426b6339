package re.notifica;

/** Why an SDK call failed. */
public class NotificareError extends Exception {

	private static final long serialVersionUID = 1L;

	public NotificareError(String message, Throwable cause) {
		// The cause keeps the underlying exception, such as an IOException, for logging.
		super(message, cause);
	}
}
