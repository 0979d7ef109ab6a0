package garmetix.exception;

/**
 * An administration operation that failed; the message is for the administrator.
 */
public class CurrentOperationException extends Exception {

	private static final long serialVersionUID = -5580745328929062870L;

	public CurrentOperationException(String message) {
		super(message);
	}
}
