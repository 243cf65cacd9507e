// Stand-in of the form platform: an error of the platform.
package kd.bos.exception;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		// This stub ignores args, unlike the platform, which formats them into the message.
		super(errorCode.getCode() + ": " + errorCode.getMessage(), cause);
	}

	protected KDException(String message) {
		super(message);
	}
}
