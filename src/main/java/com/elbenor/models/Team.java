/*
 * Team record with a short code, display name and an int id.
 */
package com.elbenor.models;

public class Team
{
	/*
	 {"display_name":"Barcelona","code":"bar","id":"17"}
       "HomeTeam":{"display_name":"China PR","code":"chn","id":"15"}};
	 */
	public String code;
	public String display_name;
	public int id;
}
