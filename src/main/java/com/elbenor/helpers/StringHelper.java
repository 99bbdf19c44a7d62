/*
 * Plain data holder with four public string fields and no behavior.
 */
package com.elbenor.helpers;

public class StringHelper {
	public String token;
	public String pushtoken;
	public String firstname;
	public String value;
}
