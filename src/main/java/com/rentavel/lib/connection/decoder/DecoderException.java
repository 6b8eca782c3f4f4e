/*
 * Carries a stream-decoding failure as a Type category, an optional numeric code and the name of
 * the class where it arose. The message text comes from a table indexed by the Type's ordinal.
 * Because of that, the enum constants and the table entries must stay in the same order.
 */
package com.rentavel.lib.connection.decoder;

public class DecoderException extends Exception {

	private static final long serialVersionUID = 3180766323883037445L;

	// exception_code
	public enum Type {

		UNEXPECTED_END_OF_STREAM,					// 0
		READ_HEADER_FAILED,							// 1
		FAIL_TO_READ_BOUNDARY,						// 2

		UNKNOWN_EXCEPTION,							// 3

		UNKNOWN,
	}

	/**
	 * Indexed by Type.ordinal(). Adding or reordering an enum constant without matching this array
	 * gives the wrong text, or an ArrayIndexOutOfBoundsException for a constant past the end.
	 */
	private static final String[] errors = new String[] {
			// UNEXPECTED_END_OF_STREAM
			"Unexpected end of stream",

			// READ_HEADER_FAILED
			"Read header failed",

			// FAIL_TO_READ_BOUNDARY
			"Failed to read boundary",

			// UNKNOWN_EXCEPTION
			"Unknown exception",

			// UNKNOWN
			"Unknown error", };

	private String errorMessage = "";

	private Type errorType;
	private int errorCode = -1;
	private String whereHappened;

	public DecoderException () {

	}

	/**
	 * Each Type constructor calls toString on classWhereHappened, so a null class throws
	 * NullPointerException.
	 */
	public DecoderException (Type type, int errorCode, Class classWhereHappened) {

		super (errors[type.ordinal()]);

		this.errorType = type;
		this.errorCode = errorCode;
		this.whereHappened = classWhereHappened.toString ();
	}

	public DecoderException (Type type, Class classWhereHappened) {

		super (errors[type.ordinal()]);

		this.errorType = type;
		this.whereHappened = classWhereHappened.toString ();
	}

	public DecoderException (Type type, Throwable cause, Class classWhereHappened) {

		super (errors[type.ordinal()], cause);

		this.errorType = type;
		this.whereHappened = classWhereHappened.toString ();
	}

	/**
	 * Leaves errorType null and fills errorMessage instead, using the cause's toString when the
	 * cause has no message. This lets toString stop at its first branch.
	 */
	public DecoderException (Throwable cause, Class classWhereHappened) {

		super (cause);
		this.errorMessage = cause.getMessage () != null ? cause.getMessage () : cause.toString ();

		this.whereHappened = classWhereHappened.toString ();
	}

	@Override
	public String toString (){
		// Checks in order: a non-empty errorMessage, then a positive code, then a known class,
		// then the bare table text. For example, READ_HEADER_FAILED with code 5 from class X gives
		// "class X: (Code)5", while code 0 falls through to "class X: Read header failed".
		return errorMessage.length() > 0 ? whereHappened + ": " + errorMessage :
				errorCode > 0 ? whereHappened + ": (Code)" + Integer.toString(errorCode) :
						whereHappened != null ? whereHappened + ": " + errors[errorType.ordinal()] :
								errors[errorType.ordinal()];
	}
}
