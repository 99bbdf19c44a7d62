/*
 * Account record for a user: personal details, credentials and tokens, favourite team and league,
 * league memberships, totals, points and push preference flags, all as public fields.
 */
package com.elbenor.models;

import java.util.List;

public class User
{
	public String email;
	public long lastSeen;
	public String udid;
	public String firstName;
	public String lastName;
	public String soundexFullName;
	public String gender;
	public String birthday;
	public String identifier;
	public String country;
	public Teaminner Team;
	/**
	 * Teaminner and FavLeague are local to User, so they are distinct types from Friend's nested
	 * classes of the same shape.
	 */
	public static class Teaminner {
		public String code;
		public String display_name;
		public int id;
	}
	public FavLeague FavoriteLeague;
	public static class FavLeague {
		public int id;
		public String display_name;
		public String nationality_code;
		public String created_at;
		public String updated_at;
	}
	/**
	 * League here resolves to the nested User.League, not the package-level League with its name
	 * and active fields, because the member class shadows it.
	 */
	public List<League> Leagues;
	public String pushToken;
	public String language;
	public String twitterName;
	public String facebookName;
	public String avatar;
	public String avatarLarge;
	public String phone;
	public String password;
	public String activationToken;
	public String resetToken;
	public boolean isActive;
	public String lastViewScores;
	public int count_total_meisters;
	public int count_total_badges;
	public int count_total_predictions;
	public int count_total_predictions_match_finished;
	public int points;
	public String updated_at;
	public String created_at;
	public int id;
	
	/**
	 * Seven independent push preference flags, each false on a newly built User until set.
	 */
	public boolean pushInvAcc;
	public boolean pushInv;
	public boolean pushOtherBadge;
	public boolean pushPred;
	public boolean pushOwnBadge;
	public boolean pushPredictedMatch;
	public boolean pushFavoriteMatch;
	public int favorite_team_id;
	
	public static class League {
		public int id;
		public String display_name;
		public String nationality_code;
		public String created_at;
		public String updated_at;
	}
}
