/*
 * Public-field record for another user's profile, with totals, relationship flags, social names,
 * phone, a nested team and a list of nested league records.
 */
package com.elbenor.models;

import java.util.List;

public class Friend
{
	public int id;
	public String identifier;
	public String fullName;
	public String avatar;
	public String avatarLarge;
	public int count_total_meisters;
	public int count_total_predictions;
	public int count_total_badges;
	public boolean is_friend;
	public boolean is_me;
	public boolean is_invite_to_me;
	public boolean is_invite_from_me;
	public String facebookname;
	public String twittername;
	public long lastSeen;
	public String phone;
	public boolean isActive;
	public Teaminner Team;
	/**
	 * Teaminner is local to Friend, so it is a different type from User.Teaminner and
	 * Prediction.Profile.Teaminner despite having the same fields.
	 */
	public static class Teaminner {
		public String code;
		public String display_name;
		public int id;
	}
	/**
	 * League here resolves to the nested Friend.League, not com.elbenor.models.League,
	 * since the member class shadows the package type.
	 */
	public List<League> Leagues;
	public static class League {
		public int id;
		public String display_name;
		public String nationality_code;
		public String created_at;
		public String updated_at;
	}
}
