/*
 * Process-wide static slots that activities read and assign directly. A null slot means the value
 * is not loaded or has been invalidated; screens such as ActSettings and ActPredict then fetch it
 * from BackEnd and store it back.
 */
package com.elbenor;

import com.elbenor.models.Invite;
import com.elbenor.models.League;
import com.elbenor.models.Match;
import com.elbenor.models.Prediction;
import com.elbenor.models.User;

import java.util.List;

/**
 * Static caches the screens share; clear() empties them all (login and logout).
 */
public class GlobalCache {
	public static User myProfile;
	public static List<Match> userMatches;
	public static Match toPredict;
	public static List<Invite> pendingInvites;
	public static List<Prediction> profileLeaderboard;
	public static List<League> allLeagues;
	public static List<Match> userMatchesHistory;

	public static void clear() {
		myProfile = null;
		userMatches = null;
		toPredict = null;
		pendingInvites = null;
		profileLeaderboard = null;
		allLeagues = null;
		userMatchesHistory = null;
	}
}
