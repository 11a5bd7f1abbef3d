/*
 * Checked error raised when there is no network: login reports it to its callback, and group
 * creation throws it.
 */
package com.easemob.exceptions;

public class EMNetworkUnconnectedException extends EaseMobException {
	private static final long serialVersionUID = 1L;

	public EMNetworkUnconnectedException() {
	}

	public EMNetworkUnconnectedException(String message) {
		super(message);
	}
}
