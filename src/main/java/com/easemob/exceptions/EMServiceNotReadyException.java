package com.easemob.exceptions;

/**
 * Checked SDK error that can be raised with or without a detail message.
 */
public class EMServiceNotReadyException extends EaseMobException {
	private static final long serialVersionUID = 1L;

	public EMServiceNotReadyException() {
	}

	public EMServiceNotReadyException(String message) {
		super(message);
	}
}
