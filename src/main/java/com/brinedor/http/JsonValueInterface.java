/*
 * Lets an object supply its value as already-escaped JSON bytes.
 */
package com.brinedor.http;

public interface JsonValueInterface {
	byte[] getEscapedJsonValue();
}
