package com.easemob.exceptions;

/**
 * Checked base exception of the SDK. Every exception shown here extends it, so callers can catch
 * just this one type.
 */
public class EaseMobException extends Exception {
	private static final long serialVersionUID = 1L;

	public EaseMobException() {
	}

	public EaseMobException(String message) {
		super(message);
	}
}
