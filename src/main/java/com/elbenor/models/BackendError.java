/*
 * Plain data holder with two integer codes and two text fields for an error.
 */
package com.elbenor.models;

public class BackendError
{
	public int errorcode;
	public int code;
	public String message;
	public String error;
}
