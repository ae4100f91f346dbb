package com.amazon.dcp.tph;

/**
 Provides information about an exception which propagated from the TPH when the TPHClient is configuring it.
*/
public class TPHClientException extends Exception{
	public static final long serialVersionUID = 1L;
	public TPHClientException() {
		super();
	}

	/**
	 * TPHServiceImpl.start logs this message and skips the client.
	 */
	public TPHClientException(String message) {
		super(message);
	}
}
