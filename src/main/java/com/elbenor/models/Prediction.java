/*
 * Prediction record with points, scores, amount and a nested Profile; Account and account are
 * distinct fields because Java names are case-sensitive, so each holds its own Profile.
 */
package com.elbenor.models;

public class Prediction
{
	public int totalPoints;
	public Profile Account;
	public Profile account;
	public int home_prediction;
	public int away_prediction;
	public int amount;
	public static class Profile {
		public String fullName;
		public String avatar;
		public String latest_badge;
		public boolean is_vip;
		public boolean is_me;
		public Teaminner Team;
		public static class Teaminner {
			public int id;
			public String code;
			public String display_name;
		}
	}
}
