/*
 * Holds one mutable boolean in a public field that any holder can change.
 */
package com.elbenor.helpers;

public class BooleanHelper {
	public boolean value;
}
