/*
 * Invite record with an id, creation time as text, and a nested Recipient holding id, identifier
 * and name.
 */
package com.elbenor.models;

public class Invite
{
	public int id;
	public String created_at;
	public InviteFrom Recipient;
	public static class InviteFrom {
		public int id;
		public String identifier;
		public String fullName;
	}
}
