/*
 * Plain public-field record for a badge with id, url, title, description and an earned-by-me flag.
 */
package com.elbenor.models;

public class Badge
{
	public int id;
	public String url;
	public boolean earned_by_me;
	public String title;
	public String description;
}
