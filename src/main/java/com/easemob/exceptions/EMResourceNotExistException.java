package com.easemob.exceptions;

/**
 * Checked SDK error with only a no-argument constructor, so it never carries a message.
 */
public class EMResourceNotExistException extends EaseMobException {
	private static final long serialVersionUID = 1L;

	public EMResourceNotExistException() {
	}
}
