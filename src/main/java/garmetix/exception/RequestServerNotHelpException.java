package garmetix.exception;

/**
 * The request server asked for help does not hold the execution.
 */
public class RequestServerNotHelpException extends Exception {

	private static final long serialVersionUID = 2309946150914766423L;

	public RequestServerNotHelpException() {
		super();
	}
}
