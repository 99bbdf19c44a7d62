/*
 * Contact record with Facebook, Twitter and phone identifiers plus names; the flags are boxed
 * Boolean, so they start as null rather than false.
 */
package com.elbenor.models;

public class SocialFriend
{
	public long id;
	public String firstName;
	public String lastName;
	public String gender;
	public String name;
	public Boolean isInvited;
	public Boolean isFriend;
	public Boolean knownfacebookfriend;
	public String facebookID;
	public String fmID;
	public long twitterID;
	public String phonenumber;
	public String twittername;
	public String avatar;
}
