/*
 * Wraps every call the app makes to its prediction backend in static methods that build a URL from
 * BASEURL() and the session TOKEN, send it through RestClient, log the body, and turn the JSON
 * reply into model objects with Gson or org.json. Every request method first clears the shared
 * activeError flag and then routes the raw reply through isError, which sets the flag again and,
 * when the reply parses as a BackendError, posts errorAction to the calling Activity's UI thread.
 * Callers must therefore pass an Activity as the Context and call the methods off the UI thread,
 * since each one blocks on the network. TOKEN holds the session for all calls and is "0" when no
 * user is logged in; getToken(Context, ...) logs in only in that state and setToken stores the
 * result. A few helpers build image URLs and fetch bitmaps outside that flow.
 */
package com.elbenor.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.elbenor.GlobalCache;
import com.elbenor.Utils;
import com.elbenor.activities.ActSignup3;
import com.elbenor.helpers.RestClient.RequestMethod;
import com.elbenor.models.BackendError;
import com.elbenor.models.Badge;
import com.elbenor.models.Friend;
import com.elbenor.models.Invite;
import com.elbenor.models.League;
import com.elbenor.models.Match;
import com.elbenor.models.Prediction;
import com.elbenor.models.Team;
import com.elbenor.models.User;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BackEnd {

	/**
	 * Only LIVEBASEURL is read by BASEURL(); the other hosts are used only where named below.
	 */
	private static String TESTBASEURL = "https://staging.predictor.example";
	private static String LIVEBASEURL = "https://api.predictor.example";
	private static String BASEINFOSTRADAURL = "http://greenorange.images.infostradasports.com/images/lib/basic/sport/football";
	/**
	 * Session token inserted into every authenticated path; the literal "0" is the logged-out
	 * sentinel checked by getToken and restored by clearToken and logout.
	 */
	private static String TOKEN = "0";
	/**
	 * Single static flag shared by every method, so it reflects only the most recent call that
	 * reset or set it; isError sets it and each request method clears it on entry.
	 */
	public static boolean activeError = false;

	/**
	 * A "backend.url" system property overrides the host, so tests can redirect every request
	 * without touching the methods below.
	 */
	public static String BASEURL() {
		return System.getProperty("backend.url", LIVEBASEURL);
	}

	/**
	 * Reads the arguments as key, value pairs; with an odd count the last key is dropped, so
	 * jsonOf("a", "1", "b") yields {"a":"1"}. Gson escapes quotes inside values, which the
	 * String.format bodies elsewhere do not.
	 */
	private static String jsonOf(String... keysAndValues) {
		JsonObject object = new JsonObject();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			object.addProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return object.toString();
	}

	/**
	 * Logs in only when TOKEN is "0"; with a token already set it returns null without any
	 * request, so callers must clearToken first to log in again. The returned StringHelper is the
	 * parsed reply and is not stored here.
	 */
	public static StringHelper getToken(Context context, String email, String password) {
		StringHelper user = null;
		activeError = false;
		try {
			if (TOKEN.equals("0")) { // Get a new token
				String auth = jsonOf("email", email, "password", password);

				RestClient client = new RestClient(BASEURL() + "/api/user/login");
				client.AddParam("json", auth);

				// Network failures are swallowed here; a failed request leaves the response null,
				// which isError then reports.
				try {
					client.Execute(RequestMethod.POST);
				} catch (Exception e) {

				}

				Log.i("PXR", client.getResponse() + "");

				if (isError(context, client.getResponse())) {
					user = null;
				} else {
					user = new Gson().fromJson(client.getResponse(), StringHelper.class);
				}
			}
		} catch (Exception e) {

		}
		return user;
	}

	/**
	 * Returns null when isError rejects the reply, otherwise the reply parsed as a JSON array of
	 * Friend.
	 */
	public static List<Friend> getFriends(Context context) {
		activeError = false;

		String url = String.format(BASEURL() + "/api/%s/user/getfriends", TOKEN);
		RestClient client = new RestClient(url);

		try {
			client.Execute(RequestMethod.GET);
		} catch (Exception e) {

		}

		Log.i("PXR", client.getResponse());

		if (isError(context, client.getResponse())) {
			return null;
		} else {
			// The anonymous TypeToken subclass keeps the generic element type, which Gson needs to
			// build a List<Friend> rather than a list of maps.
			Type type = new TypeToken<List<Friend>>() {
			}.getType();
			List<Friend> listFriends = new Gson().fromJson(client.getResponse(), type);
			return listFriends;
		}

	}

	/**
	 * Fetches the logged-in user's profile; null means the reply was rejected by isError.
	 */
	public static User getUser(Context context) {
		activeError = false;

		String url = String.format(BASEURL() + "/api/%s/user/get", TOKEN);
		RestClient client = new RestClient(url);

		Log.i("PXR", url + "");

		try {
			client.Execute(RequestMethod.GET);
		} catch (Exception e) {

		}

		Log.i("PXR", client.getResponse() + "");

		if (isError(context, client.getResponse())) {
			return null;
		} else {
			Type type = new TypeToken<User>() {
			}.getType();
			User user = new Gson().fromJson(client.getResponse(), type);
			return user;
		}

	}

	public static List<Invite> getInvites(Context context) {
		activeError = false;
		String url = String.format(BASEURL() + "/api/%s/invite/getlist", TOKEN);
		RestClient client = new RestClient(url);

		try {
			client.Execute(RequestMethod.GET);
		} catch (Exception e) {

		}
		Log.i("PXR", client.getResponse() + "");
		if (isError(context, client.getResponse())) {
			return null;
		} else {
			Type type = new TypeToken<List<Invite>>() {
			}.getType();
			return new Gson().fromJson(client.getResponse(), type);
		}
	}

	/**
	 * The reply is a JSON object whose values are league objects; the keys are ignored and each
	 * value is deserialized on its own.
	 */
	public static List<League> getLeagues(Context context) {
		activeError = false;
		String url = String.format(BASEURL() + "/api/%s/league/getall", TOKEN);
		RestClient client = new RestClient(url);

		try {
			client.Execute(RequestMethod.GET);
		} catch (Exception e) {

		}

		Log.i("PXR", client.getResponse() + "");

		if (isError(context, client.getResponse())) {
			return null;
		} else {
			List<League> listLeagues = new ArrayList<League>();
			try {
				JSONObject json = new JSONObject(client.getResponse());

				// Order follows JSONObject key iteration, not the server's ordering, so callers
				// that need a sequence must sort.
				Iterator<?> keys = json.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					String leagueStr = json.getJSONObject(key).toString();
					League eachLeague = new Gson().fromJson(leagueStr, League.class);
					listLeagues.add(eachLeague);
				}

			} catch (JSONException e) {
			}

			return listLeagues;
		}
	}

	/**
	 * Same keyed-object parsing as getLeagues against the competition endpoint.
	 */
	public static List<League> getNationalLeagues(Context context) {
		activeError = false;
		String url = String.format(BASEURL() + "/api/%s/league/getallcompetition", TOKEN);
		RestClient client = new RestClient(url);

		try {
			client.Execute(RequestMethod.GET);
		} catch (Exception e) {

		}

		Log.i("PXR", client.getResponse() + "");

		if (isError(context, client.getResponse())) {
			return null;
		} else {
			List<League> listLeagues = new ArrayList<League>();
			try {
				JSONObject json = new JSONObject(client.getResponse());

				Iterator<?> keys = json.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					String leagueStr = json.getJSONObject(key).toString();
					League eachLeague = new Gson().fromJson(leagueStr, League.class);
					listLeagues.add(eachLeague);
				}

			} catch (JSONException e) {
			}

			return listLeagues;
		}
	}

	/**
	 * The league id becomes a path segment; the reply is a keyed object of Team values parsed like
	 * getLeagues.
	 */
	public static List<Team> getTeamsByLeague(Context context, int leagueID) {
		activeError = false;
		String url = String.format(BASEURL() + "/api/%s/team/getallbyleague/%s", TOKEN, leagueID);
		RestClient client = new RestClient(url);
		Log.i("PXR", url);

		try {
			client.Execute(RequestMethod.GET);
		} catch (Exception e) {

		}

		Log.i("PXR", client.getResponse() + "");

		if (isError(context, client.getResponse())) {
			return null;
		} else {
			List<Team> listTeams = new ArrayList<Team>();
			try {
				JSONObject json = new JSONObject(client.getResponse());

				Iterator<?> keys = json.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					String teamStr = json.getJSONObject(key).toString();
					Team eachTeam = new Gson().fromJson(teamStr, Team.class);
					listTeams.add(eachTeam);
				}

			} catch (JSONException e) {
			}

			return listTeams;
		}
	}

	/**
	 * The timestamp is placed in the path as given; Utils.Timestamp(new Date()) is what
	 * getMatchesTimestamp passes for the current day.
	 */
	public static List<Match> getMatches(Context context, long timestamp) {
		activeError = false;
		String url = String.format(BASEURL() + "/api/%s/match/usertoday/%s", TOKEN, timestamp);
		RestClient client = new RestClient(url);
		try {
			client.Execute(RequestMethod.GET);
		} catch (Exception e) {

		}
		Log.i("PXR", client.getResponse() + "");
		if (isError(context, client.getResponse())) {
			return null;
		} else {
			List<Match> listMatches = new ArrayList<Match>();
			try {
				JSONObject json = new JSONObject(client.getResponse());
				Iterator<?> keys = json.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					String matchStr = json.getJSONObject(key).toString();
					Match eachMatch = new Gson().fromJson(matchStr, Match.class);
					listMatches.add(eachMatch);
				}
			} catch (JSONException e) {
			}
			return listMatches;
		}

	}

	/**
	 * Path order is timestamp then league id, matching the format arguments.
	 */
	public static List<Match> getLeagueFixtures(Context context, long timestamp, int leagueID) {
		activeError = false;
		String url = String.format(BASEURL() + "/api/%s/match/fixtures/%s/%s", TOKEN, timestamp, leagueID);
		RestClient client = new RestClient(url);
		try {
			client.Execute(RequestMethod.GET);
		} catch (Exception e) {

		}
		Log.i("PXR", client.getResponse() + "");

		if (isError(context, client.getResponse())) {
			return null;
		} else {
			List<Match> listMatches = new ArrayList<Match>();
			try {
				JSONObject json = new JSONObject(client.getResponse());
				Iterator<?> keys = json.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					String matchStr = json.getJSONObject(key).toString();
					Match eachMatch = new Gson().fromJson(matchStr, Match.class);
					listMatches.add(eachMatch);
				}
			} catch (JSONException e) {
			}

			return listMatches;
		}
	}

	/**
	 * Same as getMatches but against the user fixtures endpoint; results are not sorted here.
	 */
	public static List<Match> getUserFixtures(Context context, long timestamp) {
		activeError = false;
		String url = String.format(BASEURL() + "/api/%s/match/userfixtures/%s", TOKEN, timestamp);
		RestClient client = new RestClient(url);
		try {
			client.Execute(RequestMethod.GET);
		} catch (Exception e) {

		}
		Log.i("PXR", client.getResponse() + "");

		if (isError(context, client.getResponse())) {
			return null;
		} else {
			List<Match> listMatches = new ArrayList<Match>();
			try {
				JSONObject json = new JSONObject(client.getResponse());
				Iterator<?> keys = json.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					String matchStr = json.getJSONObject(key).toString();
					Match eachMatch = new Gson().fromJson(matchStr, Match.class);
					listMatches.add(eachMatch);
				}
			} catch (JSONException e) {
			}

			return listMatches;
		}
	}

	/**
	 * Sends the whole id array as a JSON array, for example [3,7], so the server receives the full
	 * followed set in one request.
	 */
	public static String setLeagues(Context context, Integer[] leagueIDs) {
		activeError = false;
		// "0" is returned both when isError rejects the reply and when any step throws, so callers
		// cannot tell the two apart.
		String response = "0";
		try {
			Gson gson = new Gson();
			String url = String.format(BASEURL() + "/api/%s/user/setfollowleagues", TOKEN);
			Log.i("PXR", url);
			RestClient client = new RestClient(url);

			String param = gson.toJson(leagueIDs);
			client.AddParam("json", param);
			Log.i("PXR", param);

			try {
				client.Execute(RequestMethod.POST);
			} catch (Exception e) {

			}

			Log.i("PXR", "setLeague: " + client.getResponse());

			if (isError(context, client.getResponse())) {
				return response;
			} else {
				// The success value is the "value" field of the reply; a reply without it yields
				// null.
				StringHelper sh = gson.fromJson(client.getResponse(), StringHelper.class);
				return sh.value;
			}
		} catch (Exception e) {

		}
		return response;

	}

	/**
	 * Posts only favorite_league_id to the generic user save endpoint; the id is sent as a quoted
	 * string, and a null id becomes "null".
	 */
	public static String setFavLeague(Context context, Integer leagueID) {
		activeError = false;
		String response = "0";
		try {
			Gson gson = new Gson();
			String url = String.format(BASEURL() + "/api/%s/user/save", TOKEN);
			Log.i("PXR", url);
			RestClient client = new RestClient(url);

			String param = String.format("{\"favorite_league_id\": \"%s\" }", leagueID);

			client.AddParam("json", param);
			Log.i("PXR", param);

			try {
				client.Execute(RequestMethod.POST);
			} catch (Exception e) {

			}

			Log.i("PXR", "setLeague: " + client.getResponse());

			if (isError(context, client.getResponse())) {
				return response;
			} else {
				StringHelper sh = gson.fromJson(client.getResponse(), StringHelper.class);
				return sh.value;
			}
		} catch (Exception e) {

		}
		return response;

	}

	/**
	 * Updates only the twitterName field through user save; the result rules match setLeagues.
	 */
	public static String setTwitterName(Context context, String twitterName) {
		activeError = false;
		String response = "0";
		try {
			Gson gson = new Gson();
			String url = String.format(BASEURL() + "/api/%s/user/save", TOKEN);
			Log.i("PXR", url);
			RestClient client = new RestClient(url);

			String param = jsonOf("twitterName", twitterName);

			client.AddParam("json", param);
			Log.i("PXR", param);

			try {
				client.Execute(RequestMethod.POST);
			} catch (Exception e) {

			}

			Log.i("PXR", "setTwitterName: " + client.getResponse());

			if (isError(context, client.getResponse())) {
				return response;
			} else {
				StringHelper sh = gson.fromJson(client.getResponse(), StringHelper.class);
				return sh.value;
			}
		} catch (Exception e) {

		}
		return response;

	}

	/**
	 * The parameter is stored under the facebookName key, not an id key.
	 */
	public static String setFacebookID(Context context, String FacebookID) {
		activeError = false;
		String response = "0";
		try {
			Gson gson = new Gson();
			String url = String.format(BASEURL() + "/api/%s/user/save", TOKEN);
			Log.i("PXR", url);
			RestClient client = new RestClient(url);

			String param = jsonOf("facebookName", FacebookID);

			client.AddParam("json", param);
			Log.i("PXR", param);

			try {
				client.Execute(RequestMethod.POST);
			} catch (Exception e) {

			}

			Log.i("PXR", "setLeague: " + client.getResponse());

			if (isError(context, client.getResponse())) {
				return response;
			} else {
				StringHelper sh = gson.fromJson(client.getResponse(), StringHelper.class);
				return sh.value;
			}
		} catch (Exception e) {

		}
		return response;

	}

	/**
	 * Unlike the other setters, an exception returns "" while a rejected reply returns "0".
	 */
	public static String setTeam(Context context, Integer teamID) {
		activeError = false;
		String response = "";
		try {
			Gson gson = new Gson();
			String url = String.format(BASEURL() + "/api/%s/user/setfavoriteteam", TOKEN);
			RestClient client = new RestClient(url);

			String param = String.format("{\"favorite_team_id\": \"%s\"}", teamID);
			Log.i("PXR", "param: " + param);

			client.AddParam("json", param);

			try {
				client.Execute(RequestMethod.POST);
			} catch (Exception e) {

			}

			Log.i("PXR", "setTeam: " + client.getResponse());

			if (isError(context, client.getResponse())) {
				return "0";
			} else {
				StringHelper sh = gson.fromJson(client.getResponse(), StringHelper.class);
				return sh.value;
			}
		} catch (Exception e) {

		}
		return response;

	}

	/**
	 * Registers the device for push; "A" marks the platform. Returns the integer "value" of the
	 * reply, or 0 on rejection or any exception.
	 */
	public static int setDeviceID(Context context, String UDID, String regID) {
		activeError = false;
		try {
			Gson gson = new Gson();
			String url = String.format(BASEURL() + "/api/%s/user/setdevice", TOKEN);
			RestClient client = new RestClient(url);

			String param = jsonOf("udid", UDID, "pushToken", regID, "platform", "A");
			Log.i("PXR", "param: " + param);

			client.AddParam("json", param);

			try {
				client.Execute(RequestMethod.POST);
			} catch (Exception e) {
				Log.e("PXR", "La genta esta muy loco!", e);
			}

			Log.i("PXR", "device_ID_Update: " + client.getResponse());

			if (isError(context, client.getResponse())) {
				return 0;
			} else {
				IntegerHelper sh = gson.fromJson(client.getResponse(), IntegerHelper.class);
				return sh.value;
			}
		} catch (Exception e) {
			Log.e("PXR", "La genta esta muy loco!", e);

			try {
				return 0;
			} catch (Exception x) {
				Log.e("PXR", "La genta esta muy loco!", x);
				return 0;
			}
		}
	}

	/**
	 * Each flag is read by its exact key and converted to 1 or 0, then sent quoted, for example
	 * {"pushPred":"1",...}, in a single user save request.
	 */
	public static String setNotificationSettings(Context context, Hashtable<String, Boolean> user) {

		activeError = false;

		int pushPred = 0;
		int pushInv = 0;
		int pushInvAcc = 0;
		int pushOwnBadge = 0;
		int pushOtherBadge = 0;
		int pushFavoriteMatch = 0;
		int pushPredictedMatch = 0;

		if (user.get("pushPred") == true)
			pushPred = 1;
		else
			pushPred = 0;

		if (user.get("pushInv") == true)
			pushInv = 1;
		else
			pushInv = 0;

		if (user.get("pushInvAcc") == true)
			pushInvAcc = 1;
		else
			pushInvAcc = 0;

		if (user.get("pushOwnBadge") == true)
			pushOwnBadge = 1;
		else
			pushOwnBadge = 0;

		if (user.get("pushOtherBadge") == true)
			pushOtherBadge = 1;
		else
			pushOtherBadge = 0;

		if (user.get("pushFavoriteMatch") == true)
			pushFavoriteMatch = 1;
		else
			pushFavoriteMatch = 0;

		if (user.get("pushPredictedMatch") == true)
			pushPredictedMatch = 1;
		else
			pushPredictedMatch = 0;

		try {
			Gson gson = new Gson();
			String url = String.format(BASEURL() + "/api/%s/user/save", TOKEN);

			RestClient client = new RestClient(url);

			String param = String
					.format("{\"pushPred\":\"%s\",\"pushInv\":\"%s\",\"pushInvAcc\":\"%s\",\"pushOwnBadge\":\"%s\", \"pushOtherBadge\":\"%s\", \"pushFavoriteMatch\":\"%s\", \"pushPredictedMatch\":\"%s\"}",
							pushPred, pushInv, pushInvAcc, pushOwnBadge, pushOtherBadge, pushFavoriteMatch, pushPredictedMatch);
			Log.i("PXR", "param: " + param);

			client.AddParam("json", param);

			try {
				client.Execute(RequestMethod.POST);
			} catch (Exception e) {
			}

			Log.i("PXR", "set Notification Data Result: " + client.getResponse());

			if (isError(context, client.getResponse())) {
				return null;
			} else {
				StringHelper sh = gson.fromJson(client.getResponse(), StringHelper.class);
				// Returns the reply's token field, and null when the reply is rejected or anything
				// throws.
				return sh.token;
			}
		} catch (Exception e) {

			return null;

		}

	}

	/**
	 * Reads "Password" and "Email" from the table; the keys are case sensitive and must match the
	 * caller's.
	 */
	public static String updatePassword(Context context, Hashtable<String, String> user) {
		activeError = false;
		String newPass = user.get("Password");
		String emailAddress = user.get("Email");

		try {
			Gson gson = new Gson();
			String url = String.format(BASEURL() + "/api/%s/user/setpass", TOKEN);

			RestClient client = new RestClient(url);

			String param = jsonOf("email", emailAddress, "password", newPass);

			client.AddParam("json", param);

			try {
				client.Execute(RequestMethod.POST);
			} catch (Exception e) {
				Log.e("PXR", "La genta esta muy loco!", e);
			}

			Log.i("PXR", "update pasword: " + client.getResponse());

			if (isError(context, client.getResponse())) {
				return null;
			} else {
				StringHelper sh = gson.fromJson(client.getResponse(), StringHelper.class);
				return sh.token;
			}
		} catch (Exception e) {
			Log.e("PXR", "La genta esta muy loco!", e);

			try {
				return null;
			} catch (Exception a) {
				Log.e("PXR", "La genta esta muy loco!", a);
				return null;
			}
		}

	}

	/**
	 * Reads profile fields by fixed keys; Birthday must be a decimal string parseable as long, and
	 * Gender must be present because toLowerCase runs before the try.
	 */
	public static String updateUser(Context context, Hashtable<String, String> user) {

		activeError = false;
		String token = null;

		String firstName = user.get("Firstname");
		String lastName = user.get("Lastname");
		String country = user.get("Country");
		String phone = user.get("Phone");
		String gender = user.get("Gender").toLowerCase();
		long birthday = Long.parseLong(user.get("Birthday"));
		String avatar = user.get("avatar");

		try {
			String serverresp = "";
			JsonObject fields = new JsonObject();
			// String.valueOf turns a missing name or country into the text "null" rather than
			// omitting the field; phone alone is left out when absent.
			fields.addProperty("lastName", String.valueOf(lastName));
			fields.addProperty("firstName", String.valueOf(firstName));
			fields.addProperty("country", String.valueOf(country));
			fields.addProperty("gender", gender);
			if (phone != null) {
				fields.addProperty("phone", phone);
			}
			fields.addProperty("birthday", String.valueOf(birthday));
			String json = fields.toString();

			Log.i("PXR", "param: " + json);
			try {
				// The multipart uploader is used only when the avatar path differs from the cached
				// profile's, so saving an unchanged profile skips the image transfer.
				if (avatar != null && !avatar.equals(GlobalCache.myProfile.avatar)) { // a new avatar image was selected on the profile editor
					serverresp = HttpFileUploader
							.upload(avatar, new URL(String.format(BASEURL() + "/api/%s/user/save", TOKEN)), json);
				} else { //if no avatar image selected or same image is selected then do not upload the image
					RestClient client = new RestClient(String.format(BASEURL() + "/api/%s/user/save", TOKEN));
					client.AddParam("json", json);
					client.Execute(RequestMethod.POST);
					serverresp = client.getResponse();
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			// If the URL was malformed, serverresp stays "", which isError accepts; Gson then
			// yields null, the token read throws, and the catch returns "0".
			if (isError(context, serverresp)) {
				return "0";
			} else {
				// On success the reply's token is returned; "0" marks any failure.
				token = new Gson().fromJson(serverresp, StringHelper.class).token;
			}
		} catch (Exception e) {
			token = "0";
		}

		return token;
	}

	/**
	 * Runs isEmailValid first, which costs an extra request, and only registers when it returns 1;
	 * any other result returns null without contacting the create endpoint.
	 */
	public static StringHelper registerUser(Context context, Hashtable<String, String> user) {

		activeError = false;
		StringHelper token = null;

		String firstName = user.get("Firstname");
		String lastName = user.get("Lastname");
		String email = user.get("Email");
		String password = user.get("Password");
		String country = user.get("Country");
		String phone = user.get("Phone");
		long birthday = Long.parseLong(user.get("Birthday"));
		String gender = user.get("Gender").toLowerCase();
		String avatar = user.get("avatar");
		Log.i("PXR", "-->" + avatar);
		String serverresp = "";
		try {
			if (isEmailValid(email) == 1) {

				// Language is always sent as "en"; phone is included even when null.
				String json = jsonOf("lastName", lastName, "phone", phone, "password", password, "firstName",
						firstName, "gender", gender, "email", email, "country", country, "birthday",
						String.valueOf(birthday), "language", "en");
				try {
					// A chosen avatar switches the create request to HttpFileUploader with the
					// same JSON; without one a plain RestClient POST is used.
					if (avatar != null) {
						serverresp = HttpFileUploader.upload(avatar,
								new URL(BASEURL() + "/api/user/create"), json);
					} else {
						RestClient client = new RestClient(BASEURL() + "/api/user/create");
						client.AddParam("json", json);
						client.Execute(RequestMethod.POST);
						serverresp = client.getResponse();
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

				Log.i("PXR", "|--> " + serverresp);

				if (isError(context, serverresp)) {
					return null;
				} else {
					token = new Gson().fromJson(serverresp, StringHelper.class);
				}

			}
		} catch (Exception e) {

		}
		return token;
	}

	/**
	 * An empty string means success; on a rejected reply the server's error text is returned so
	 * the caller can show it.
	 */
	public static String acceptInvite(Context context, String leagueid) {
		activeError = false;

		try {
			String url = String.format(BASEURL() + "/api/%s/invite/accept/%s", TOKEN, leagueid);
			RestClient client = new RestClient(url);
			try {
				client.Execute(RequestMethod.GET);
			} catch (Exception e) {

			}
			Log.i("PXR", "inviteFriend: " + client.getResponse());
			if (isError(context, client.getResponse())) {
				// Parsed again here because isError does not return the BackendError it read.
				BackendError error = new Gson().fromJson(client.getResponse(), BackendError.class);
				return error.error;
			} else {
				return "";
			}

		} catch (Exception e) {

		}

		return "";
	}

	/**
	 * Mirrors acceptInvite against the deny endpoint; "" again means success.
	 */
	public static String denyInvite(Context context, String leagueid) {
		activeError = false;

		try {
			String url = String.format(BASEURL() + "/api/%s/invite/deny/%s", TOKEN, leagueid);
			RestClient client = new RestClient(url);
			try {
				client.Execute(RequestMethod.GET);
			} catch (Exception e) {

			}
			Log.i("PXR", "inviteFriend: " + client.getResponse());
			if (isError(context, client.getResponse())) {
				BackendError error = new Gson().fromJson(client.getResponse(), BackendError.class);
				return error.error;
			} else {
				return "";
			}

		} catch (Exception e) {

		}

		return "";
	}

	/**
	 * Does not go through isError, so an error reply raises no dialog; a failed request or
	 * unparseable reply falls through to 0.
	 */
	public static int isEmailValid(String emailString) {
		int mResponse = 0;
		activeError = false;
		try {

			String json = jsonOf("email", emailString);

			RestClient client = new RestClient(BASEURL() + "/api/user/check");
			client.AddParam("json", json);
			try {
				client.Execute(RequestMethod.POST);
				Log.i("PXR", client.getResponse() + "");
			} catch (Exception e) {

			}

			mResponse = new Gson().fromJson(client.getResponse(), IntegerHelper.class).value;

		} catch (Exception e) {

		}
		return mResponse;
	}

	/**
	 * Treats three cases as failure: a null reply, a reply containing the text "error" anywhere,
	 * and the literal body "null". Each sets activeError.
	 */
	private static boolean isError(Context context, String response) {
		if (response == null) {
			activeError = true;
			return true;
		}

		// Any reply containing the substring counts, so this check runs before the "null" check
		// and takes precedence.
		if (response.contains("error")) {
			activeError = true;
			BackendError resp = null;
			try {
				resp = new Gson().fromJson(response, BackendError.class);
			} catch (Exception e) {
				Log.e("PXR", "My Big fat greek error");
			}

			if (resp != null) {
				Log.d("PXR", "Error not null");
				// The cast requires the caller's Context to be an Activity whenever the reply
				// parses as a BackendError; other contexts throw here.
				Activity thisAct = ((Activity) context);
				// errorAction may start or finish activities and show toasts, so it must run on
				// the UI thread while the request itself runs in the background.
				thisAct.runOnUiThread(new errorAction(resp, thisAct));
			}
			return true;
		}

		if (response.equals("null")) {
			activeError = true;
			return true;
		}
		return false;
	}

	/**
	 * Stores the session token used by every later URL; it is not persisted here, logout alone
	 * writes preferences.
	 */
	public static void setToken(String t) {
		TOKEN = t;
	}

	public static String getToken() {
		return TOKEN;
	}

	public static void clearToken() {
		TOKEN = "0";
	}

	/**
	 * Clears the token, the stored token and first name, and GlobalCache before unregistering
	 * push, so later calls see a logged-out state even if the unregister step throws.
	 */
	public static void logout(Context context) {
		setToken("0");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("userTOKEN", "0");
		prefsEditor.putString("userFIRSTNAME", "");
		prefsEditor.commit();
		GlobalCache.clear();

		try {
			// Unregistering c2dm
			Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
			unregIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			context.startService(unregIntent);

			Log.i("PXR", "Unregistering c2dm");
		} catch (Exception e) {

		}

	}

	/**
	 * Reads from GlobalCache.myProfile, so it depends on the profile being loaded before the call.
	 */
	public static String getFirstname() {
		return GlobalCache.myProfile.firstName;
	}

	public static enum ImageType {
		COMPETITION, CLUB, USER
	}

	public static enum ImageSize {
		SMALL, MEDIUM, LARGE
	}

	/**
	 * Enum names are inserted as written and the extension comes from the type; for example id 12,
	 * CLUB, SMALL ends in "/CLUB/logo/SMALL/12.png". USER sets no extension, leaving the path
	 * ending in "12.".
	 */
	public static String getInfostradaUrl(int id, ImageType type, ImageSize size) {
		String filetype = "";
		if (type == ImageType.COMPETITION)
			filetype = "gif";
		if (type == ImageType.CLUB)
			filetype = "png";
		String url = String.format(BASEINFOSTRADAURL + "/%s/logo/%s/%s.%s", type, size, id, filetype);

		return url;
	}

	/**
	 * Returns null when the URL is malformed or the download fails; the stream is closed by
	 * try-with-resources once decoding ends.
	 */
	public static Bitmap getInfostradaImage(int id, ImageType type, ImageSize size) {
		activeError = false;
		Bitmap bmp = null;

		try {
			String infourl = getInfostradaUrl(id, type, size);
			Log.i("PXR", "INFOS: " + infourl);
			URL infostradaURL;
			infostradaURL = new URL(infourl);

			try (InputStream in = (InputStream) infostradaURL.getContent()) {
				bmp = BitmapFactory.decodeStream(in);
			}

		} catch (MalformedURLException e) {

		} catch (IOException e) {

		}

		return bmp;
	}

	/**
	 * Orders matches by getUtcStart ascending, so earlier kickoffs come first.
	 */
	public static class DateComparator implements Comparator<Match> {

		@Override
		public int compare(Match o1, Match o2) {
			return o1.getUtcStart().compareTo(o2.getUtcStart());
		}

	}

	/**
	 * Same endpoint as getMatches with today's timestamp filled in, and the result is sorted by
	 * start time.
	 */
	public static List<Match> getMatchesTimestamp(Context context) {
		activeError = false;
		String url = String.format(BASEURL() + "/api/%s/match/usertoday/%s", TOKEN,
				Utils.Timestamp(new Date()));
		RestClient client = new RestClient(url);
		Log.i("PXR", url);
		try {
			client.Execute(RequestMethod.GET);
		} catch (Exception e) {

		}

		Log.i("PXR", client.getResponse() + "");

		if (client.getResponse() == "null") {
			return null;
		}

		if (isError(context, client.getResponse())) {
			return null;
		} else {

			List<Match> listMatches = new ArrayList<Match>();

			try {
				JSONObject json = new JSONObject(client.getResponse());

				Iterator<?> keys = json.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					String tsStr = json.getJSONObject(key).toString();
					Match eachMatch = new Gson().fromJson(tsStr, Match.class);
					listMatches.add(eachMatch);
				}

			} catch (JSONException e) {
			}

			// Sorting fixes the order that JSONObject key iteration leaves undefined.
			Collections.sort(listMatches, new DateComparator());

			return listMatches;
		}
	}

	/**
	 * The caller supplies the request body as ready JSON; it is forwarded untouched.
	 */
	public static List<Friend> getFriendsByPhone(Context context, String json) {
		activeError = false;

		String url = String.format(BASEURL() + "/api/%s/search/phone", TOKEN);
		RestClient client = new RestClient(url);
		client.AddParam("json", json);
		Log.i("PXR", url);

		try {
			client.Execute(RequestMethod.POST);
		} catch (Exception e) {

		}
		Log.i("PXR", client.getResponse() + "");

		if (client.getResponse() == "null") {
			return null;
		}

		if (isError(context, client.getResponse())) {
			return null;
		} else {
			Type type = new TypeToken<List<Friend>>() {
			}.getType();
			List<Friend> listFriends = new Gson().fromJson(client.getResponse(), type);
			return listFriends;
		}
	}

	/**
	 * Like getFriendsByPhone, with the caller's JSON posted to the twitter search endpoint.
	 */
	public static List<Friend> getFriendsByTwitter(Context context, String json) {
		activeError = false;

		String url = String.format(BASEURL() + "/api/%s/search/twitter", TOKEN);
		RestClient client = new RestClient(url);
		client.AddParam("json", json);
		Log.i("PXR", url);
		try {
			client.Execute(RequestMethod.POST);
		} catch (Exception e) {

		}

		Log.i("PXR", client.getResponse() + "");

		if (client.getResponse() == "null") {
			return null;
		}

		if (isError(context, client.getResponse())) {
			return null;
		} else {
			Type type = new TypeToken<List<Friend>>() {
			}.getType();
			List<Friend> listFriends = new Gson().fromJson(client.getResponse(), type);
			return listFriends;
		}

	}

	/**
	 * Like getFriendsByPhone, with the caller's JSON posted to the facebook search endpoint.
	 */
	public static List<Friend> getFriendsByFacebook(Context context, String json) {
		activeError = false;

		String url = String.format(BASEURL() + "/api/%s/search/facebook", TOKEN);
		RestClient client = new RestClient(url);
		client.AddParam("json", json);
		Log.i("PXR", url);

		try {
			client.Execute(RequestMethod.POST);
		} catch (Exception e) {

		}
		Log.i("PXR", client.getResponse() + "");

		if (client.getResponse() == "null") {
			return null;
		}

		if (isError(context, client.getResponse())) {
			return null;
		} else {
			Type type = new TypeToken<List<Friend>>() {
			}.getType();
			List<Friend> listFriends = new Gson().fromJson(client.getResponse(), type);
			return listFriends;
		}
	}

	/**
	 * Wraps the single name in a JSON array, so "Ann Lee" is sent as ["Ann Lee"].
	 */
	public static List<Friend> getFriendsByName(Context context, String name) {
		activeError = false;

		JsonArray names = new JsonArray();
		names.add(new JsonPrimitive(String.valueOf(name)));
		String json = names.toString();

		String url = String.format(BASEURL() + "/api/%s/search/fullname", TOKEN);
		RestClient client = new RestClient(url);
		client.AddParam("json", json);
		Log.i("PXR", url);

		try {
			client.Execute(RequestMethod.POST);
		} catch (Exception e) {

		}
		Log.i("PXR", client.getResponse() + "");

		if (client.getResponse() == "null") {
			return null;
		}

		if (isError(context, client.getResponse())) {
			return null;
		} else {
			Type type = new TypeToken<List<Friend>>() {
			}.getType();
			List<Friend> listFriends = new Gson().fromJson(client.getResponse(), type);
			return listFriends;
		}
	}

	/**
	 * The user id becomes a path segment of a GET; like acceptInvite, "" means success and
	 * otherwise the server's error text is returned.
	 */
	public static String inviteFriend(Context context, String userID) {
		activeError = false;

		try {
			String url = String.format(BASEURL() + "/api/%s/invite/create/%s", TOKEN, userID);
			RestClient client = new RestClient(url);

			try {
				client.Execute(RequestMethod.GET);
			} catch (Exception e) {

			}
			Log.i("PXR", "inviteFriend: " + client.getResponse());
			if (isError(context, client.getResponse())) {
				BackendError error = new Gson().fromJson(client.getResponse(), BackendError.class);
				return error.error;
			} else {
				return "";
			}

		} catch (Exception e) {

		}

		return "";
	}

	/**
	 * Scores are sent as quoted strings, for example match 5 predicted 2-1 sends "5", "2" and "1".
	 * Returns "0" when the reply is rejected and "" otherwise.
	 */
	public static String submitPredict(Context context, int matchID, int home, int away) {
		activeError = false;
		try {
			String url = String.format(BASEURL() + "/api/%s/prediction/predict", TOKEN);
			RestClient client = new RestClient(url);

			String param = String
					.format("{\"match_id\": \"%s\",\"home_prediction\": \"%s\",\"away_prediction\": \"%s\"}", matchID,
							home, away);
			Log.i("PXR", "param: " + param);

			client.AddParam("json", param);

			try {
				client.Execute(RequestMethod.POST);
			} catch (Exception e) {
			}

			Log.i("PXR", "setTeam: " + client.getResponse());

			if (isError(context, client.getResponse())) {
				return "0";
			} else {
				return "";
			}
		} catch (Exception e) {

		}
		return "";

	}

	/**
	 * The reply is a JSON array of Prediction for the match id given in the path.
	 */
	public static List<Prediction> getPredictions(Context context, int matchID) {
		activeError = false;

		String url = String.format(BASEURL() + "/api/%s/point/match/%s", TOKEN, matchID);
		RestClient client = new RestClient(url);
		Log.i("PXR", url);

		try {
			client.Execute(RequestMethod.GET);
		} catch (Exception e) {

		}
		Log.i("PXR", client.getResponse() + "");

		if (isError(context, client.getResponse())) {
			return null;
		} else {
			Type type = new TypeToken<List<Prediction>>() {
			}.getType();
			List<Prediction> listPredictions = new Gson().fromJson(client.getResponse(), type);
			return listPredictions;
		}
	}

	/**
	 * Reuses the Prediction model for the friends points overview.
	 */
	public static List<Prediction> getLeaderboard(Context context) {
		activeError = false;

		String url = String.format(BASEURL() + "/api/%s/point/overviewfriends", TOKEN);
		RestClient client = new RestClient(url);
		Log.i("PXR", url);

		try {
			client.Execute(RequestMethod.GET);
		} catch (Exception e) {

		}
		Log.i("PXR", client.getResponse() + "");

		if (isError(context, client.getResponse())) {
			return null;
		} else {
			Type type = new TypeToken<List<Prediction>>() {
			}.getType();
			List<Prediction> listPredictions = new Gson().fromJson(client.getResponse(), type);
			return listPredictions;
		}

	}

	/**
	 * Unlike the fixture methods, this reply is a JSON array, parsed straight into a Match list
	 * without re-sorting.
	 */
	public static List<Match> getMatchHistory(Context context) {
		activeError = false;

		String url = String.format(BASEURL() + "/api/%s/point/matchoverview", TOKEN);
		RestClient client = new RestClient(url);
		Log.i("PXR", url);
		try {
			client.Execute(RequestMethod.GET);
		} catch (Exception e) {

		}
		Log.i("PXR", client.getResponse() + "");

		if (isError(context, client.getResponse())) {
			return null;
		} else {
			Type type = new TypeToken<List<Match>>() {
			}.getType();
			List<Match> listMatches = new Gson().fromJson(client.getResponse(), type);
			return listMatches;
		}
	}

	/**
	 * Returns null when the URL is malformed or reading fails; activeError is cleared but never
	 * set here.
	 */
	public static Bitmap getImageFromURL(String url) {
		URL imgurl;
		Bitmap bmp = null;
		activeError = false;
		try {
			imgurl = new URL(url);
			bmp = BitmapFactory.decodeStream(imgurl.openStream());
		} catch (MalformedURLException e) {

		} catch (IOException e) {

		}

		return bmp;
	}

	/**
	 * The reply is a JSON array of Badge; null means isError rejected it.
	 */
	public static List<Badge> getBadges(Context context) {

		activeError = false;

		String url = String.format(BASEURL() + "/api/%s/badge/getbadges", TOKEN);
		RestClient client = new RestClient(url);
		Log.i("PXR", url);
		try {
			client.Execute(RequestMethod.GET);
		} catch (Exception e) {

		}

		Log.i("PXR", "Badges: " + client.getResponse());

		if (isError(context, client.getResponse())) {
			return null;
		} else {
			Type type = new TypeToken<List<Badge>>() {
			}.getType();
			List<Badge> listBadges = new Gson().fromJson(client.getResponse(), type);
			return listBadges;
		}
	}

	/**
	 * Runs on the UI thread via runOnUiThread and reacts to a BackendError by errorcode; unmatched
	 * codes get a generic toast.
	 */
	static class errorAction implements Runnable {
		BackendError error;
		Activity activity;

		public errorAction(BackendError error, Activity activity) {
			this.error = error;
			this.activity = activity;
		}

		@Override
		public void run() {

			// 710 leaves the current screen for ActSignup3 and finishes it, so the user returns to
			// signup step 3.
			if (error.errorcode == 710) {
				Log.i("PXR", "No leagues! send to step 3!");
				Intent intent = new Intent(activity, ActSignup3.class);
				activity.startActivity(intent);
				activity.finish();
			} else if (error.errorcode == 2) {
				// Code 2 shows a toast and closes the current activity.
				Toast.makeText(activity.getBaseContext(), "Server error, please try again", Toast.LENGTH_SHORT).show();
				activity.finish();
			} else if (error.errorcode == 710) {
				Toast.makeText(activity, error.error, Toast.LENGTH_LONG).show();
				activity.finish();
			} else if (error.errorcode == 304) { // Invalid username/password
				// Only logged; the user sees a fixed message, not the server text.
				Log.d("PXR", error.error + "<--");
				Toast.makeText(activity, "E-mailaddress and/or password incorrect", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "Server error, please try again", Toast.LENGTH_SHORT).show();
			}

		}

	}
}
