/*
 * Stand-in for com.easemob.exceptions.EaseMobException of the Easemob chat SDK 2.x (not served on
 * any public registry). A checked exception, as in the real SDK.
 */
package com.easemob.exceptions;

public class EaseMobException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public EaseMobException() {
		this(-1, null);
	}

	public EaseMobException(String message) {
		this(-1, message);
	}

	public EaseMobException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

}
