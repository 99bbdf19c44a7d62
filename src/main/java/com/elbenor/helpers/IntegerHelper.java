/*
 * Holds one mutable int in a public field that any holder can change.
 */
package com.elbenor.helpers;

public class IntegerHelper {

	public int value;

}
