package com.brinedor.http;

import java.io.IOException;

/**
 * Signals that Base64-encoded data is corrupt.
 */
public class Base64DataException extends IOException {
	/**
	 * Carries only a message; it never wraps a cause.
	 */
	public Base64DataException(String s) {
		super(s);
	}
}
