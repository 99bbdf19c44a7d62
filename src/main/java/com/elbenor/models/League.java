/*
 * League record with id, name and an active flag that starts as false.
 */
package com.elbenor.models;

public class League
{
	/*
	 * {"id":150,"name":"FLÖDESBULLEN","active":false}
	 */
	public int id;
	public String name;
	public boolean active=false;
	
}
