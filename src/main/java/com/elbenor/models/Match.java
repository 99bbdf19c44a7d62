/*
 * Holds one match's teams, scores, status, minute, prediction counts and the viewer's own
 * prediction, and turns the startUTC text into a Date through getUtcStart. The nested Prediction
 * type shadows the package-level Prediction class inside Match, so me_prediction has the nested
 * type with its own Acc account.
 */
package com.elbenor.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Match
{
	public int id;
	public String static_id;
	public int home_team_id;
	public int away_team_id;
	public int home_score;
	public int away_score;
	public int status;
	public int minute;
	public int friend_predictions_count;
	public int total_prediction_count;
	public String time_not_played;
	public boolean me_has_predicted;
	public Prediction me_prediction;
	/*
	 * {"id":"705","home_team_id":"1","away_team_id":"12","home_score":"1","away_score":"0",
	 * "status":"2","minute":"47","friend_predictions_count":"1","total_prediction_count":"9",
	 * "created_at":"2013-10-05 09:15:22", "updated_at":"2013-10-13 21:45:00", "phase_id":"6228"}]
	 */
	public String created_at;
	public String updated_at;
	public int phase_id;
	public String home_team;
	public String home_team_short_code;
	public String away_team;
	public String away_team_short_code;
	public String startTime;
	public boolean is_finished;
	public boolean is_live;
	public int earned_points;
	public int earnedpoints;
	public String startUTC;
	public String startLocal;
	
	/**
	 * Parses startUTC with pattern yyyy-MM-dd HH:mm:ss read as UTC, so text with time 21:45:00
	 * yields the instant 21:45 UTC whatever the device zone; if parsing throws ParseException, the
	 * current time set just before is returned instead.
	 */
	public Date getUtcStart(){
	// A new formatter is built on each call, so no formatter state is shared between calls; the
	// cast relies on getInstance returning a SimpleDateFormat.
	SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getInstance();
	df.applyPattern("yyyy-MM-dd HH:mm:ss");
	df.setTimeZone(TimeZone.getTimeZone("UTC")); //Convert as UTC date
	Date now = new Date();
	try {
		now = df.parse(startUTC);
	} catch (ParseException e) {
	}
	return now;
	}
	

	public static class Prediction {
		
		/*
		 *  {"id":"1584","home":"2","away":"0","home_prediction":"3","away_prediction":"1","account_id":"4","match_id":"705","created_at":"2013-10-13 21:29:13","updated_at":"2013-10-13 21:29:13"},
		 */
		public int id;
		public String created_at;
		public String updated_at;
		public String home;
		public String away;
		public int home_prediction;
		public int away_prediction;
		public int account_id;
		public int match_id;
		public Acc account;
		public static class Acc {
			public String fullName;
		}
		
	}

}
