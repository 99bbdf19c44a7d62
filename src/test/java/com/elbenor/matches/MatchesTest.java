package com.elbenor.matches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elbenor.AppTest;
import com.elbenor.GlobalCache;
import com.elbenor.R;
import com.elbenor.Utils;
import com.elbenor.activities.ActActiveMatch;
import com.elbenor.activities.ActFixtures;
import com.elbenor.activities.ActFixturesDetails;
import com.elbenor.activities.ActMatches;
import com.elbenor.activities.ActPredict;
import com.elbenor.activities.ActSelectFavoriteLeague;
import com.elbenor.activities.ActSignup3;
import com.elbenor.helpers.BackEnd;
import com.elbenor.models.Match;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** Today's matches, predicting, a match's page and the fixtures, against the backend replacement. */
public class MatchesTest extends AppTest {

	/**
	 * The application shared by the sign-in helpers, whose preferences the share settings and
	 * stored sessions go into.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The texts of a row's shown text views under the given ids, joined by spaces. */
	private static String shown(View row, int... ids) {
		List<String> out = new ArrayList<String>();
		for (int id : ids) {
			View v = row.findViewById(id);
			boolean visible = true;
			for (View p = v; p != row.getParent() && p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
				visible &= p.getVisibility() == View.VISIBLE;
			if (visible)
				out.add(((TextView) v).getText().toString());
		}
		return String.join(" ", out);
	}

	private static View row(ListView list, int position) {
		// A null convertView builds a fresh row from the adapter's current data, without the list
		// being laid out.
		return list.getAdapter().getView(position, null, list);
	}

	/** The row of today's matches showing the match with this id. */
	private static View rowOf(ActMatches a, int id) {
		ListView list = a.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Match) list.getAdapter().getItem(i)).id == id)
				return row(list, i);
		return null;
	}

	private static Match cached(int id) {
		// Reads the copy ActMatches loaded into GlobalCache.userMatches, so expected texts use the
		// same data the screen shows.
		for (Match m : GlobalCache.userMatches)
			if (m.id == id)
				return m;
		return null;
	}

	private static ActMatches openMatches() {
		ActMatches a = Robolectric.buildActivity(ActMatches.class).setup().get();
		// Done when the list gets an adapter, when the placeholder shows an empty day, or when the
		// screen finishes itself.
		waitFor(() -> a.getListView().getAdapter() != null || a.findViewById(R.id.placeholder).isShown() || a.isFinishing());
		return a;
	}

	/** Taps the match's row and opens the screen it asks for. */
	private static <T extends Activity> T tap(ActMatches a, int id, Class<T> screen) {
		// Asserts which screen the tap asks for, then builds it from that same intent so its
		// extras arrive.
		rowOf(a, id).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	@Test
	public void todaysMatchesShowKickOffScoreOrFullTimeAndRefresh() {
		signIn("anna@example.com", "secret1");
		ActMatches a = openMatches();
		// The ids in the order the adapter holds them.
		assertEquals(Arrays.asList(2, 6, 3, 7, 4, 8), ids(a));
		SimpleDateFormat df = Utils.getLocalFormatter();
		// The expected kick-off is formatted in local HH:mm from the cached UTC start, so the test
		// passes in any time zone.
		df.applyPattern("HH:mm");
		// Match 8 has not started: "Starts at" plus the time, each empty prediction as "-", and
		// the score and minute hidden.
		assertEquals("Starts at " + df.format(cached(8).getUtcStart()) + " - -", shown(rowOf(a, 8), R.id.matchstartingat,
				R.id.predictscore1_inactive, R.id.predictscore2_inactive, R.id.matchscore1, R.id.minutes));
		assertEquals("1 1", shown(rowOf(a, 4), R.id.predictscore1_inactive, R.id.predictscore2_inactive));
		Match live = cached(3);
		// A live match shows its score, its minute with a trailing ', "Your prediction" and the
		// user's 2 0, with the start time hidden.
		assertEquals(live.home_score + " " + live.away_score + " " + live.minute + "' Your prediction 2 0",
				shown(rowOf(a, 3), R.id.matchscore1, R.id.matchscore2, R.id.minutes, R.id.middletext, R.id.predictscore1,
						R.id.predictscore2, R.id.matchstartingat));
		// A finished match shows its final score, "FT" and "Finished".
		assertEquals("0 0 FT Finished 1 0", shown(rowOf(a, 2), R.id.matchscore1, R.id.matchscore2, R.id.minutes,
				R.id.middletext, R.id.predictscore1, R.id.predictscore2));

		// The prediction and the league change are made behind the screen's back; the refresh's
		// background work is held, run here, and followed by a layout before its result reaches
		// the main thread, so a count change made by the background work alone would throw.
		BackEnd.submitPredict(null, 8, 3, 2);
		BackEnd.setLeagues(null, new Integer[] { 2 });
		holdBackground();
		shadowOf(a).clickMenuItem(R.id.refresh);
		runHeld();
		layout(a.getListView());
		waitFor(() -> shown(rowOf(a, 8), R.id.predictscore1_inactive, R.id.predictscore2_inactive).equals("3 2"));
	}

	@Test
	public void noLeagueLeadsToStep3AndAnEmptyDayToTheLeagueChoice() {
		// This user has no league: the screen finishes itself and opens sign-up step 3.
		signIn("eva@example.com", "secret5");
		ActMatches none = openMatches();
		waitFor(none::isFinishing);
		assertEquals(ActSignup3.class.getName(), nextStarted(none));

		BackEnd.clearToken();
		signIn("anna@example.com", "secret1");
		BackEnd.setLeagues(null, new Integer[] { 4 }); // no match today
		ActMatches empty = openMatches();
		// An empty day hides the list; the league button opens the league choice in multi-select
		// mode.
		assertFalse(empty.getListView().isShown());
		empty.findViewById(R.id.leagueselect).performClick();
		Intent choice = shadowOf(empty).getNextStartedActivity();
		assertEquals(ActSelectFavoriteLeague.class.getName(), choice.getComponent().getClassName());
		assertTrue(choice.getBooleanExtra("multi", false));

		// the leagues change: a reload with matches hides the placeholder
		BackEnd.setLeagues(null, new Integer[] { 1 });
		shadowOf(empty).clickMenuItem(R.id.refresh);
		waitFor(() -> empty.getListView().isShown());
		assertFalse(empty.findViewById(R.id.placeholder).isShown());
	}

	/**
	 * A plain GET with an optional Authorization header; a status of 400 or above makes
	 * getInputStream throw.
	 */
	private static String get(String url, String auth) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (auth != null)
			c.setRequestProperty("Authorization", auth);
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private boolean checked(Activity predict, int box) {
		return ((CheckBox) predict.findViewById(box)).isChecked();
	}

	@Test
	public void predictSendsTheScoreAndSharesIt() throws Exception {
		signIn("anna@example.com", "secret1");
		BackEnd.setTeam(null, 202); // Northgate Town, who play match 8
		// Stored Twitter and Facebook sessions plus both share settings, so a vote can post to
		// both services of the backend replacement.
		storeTwitter("9001-tokannaj");
		app.getSharedPreferences("facebook-session", 0).edit().putString("access_token", "fb-anna").commit();
		SharedPreferences prefs = app.getSharedPreferences("elbenor", 0);
		prefs.edit().putBoolean("SettingsShareOnTwitter", true).putBoolean("SettingsShareOnFacebook", true).commit();
		ActMatches a = openMatches();
		ActPredict p = tap(a, 8, ActPredict.class);
		assertEquals("Northgate Town", ((TextView) p.findViewById(R.id.club1).findViewById(R.id.clubname)).getText());
		// by default the user's team's predictions are shared
		waitFor(() -> checked(p, R.id.checktwitter) && checked(p, R.id.checkfacebook));
		// These taps must leave the scores at 2 and 0, as read next.
		for (int button : new int[] { R.id.up_1, R.id.up_1, R.id.down_2, R.id.up_2, R.id.down_2, R.id.down_2 })
			p.findViewById(button).performClick();
		assertEquals("2 0", shown(p.findViewById(R.id.scroll), R.id.score_1, R.id.score_2));
		String message = ((TextView) p.findViewById(R.id.socialtext)).getText().toString();
		// Shows 140 minus the message length; a 100-character message gives 40.
		assertEquals(String.valueOf(140 - message.length()), ((TextView) p.findViewById(R.id.charsleft)).getText());
		p.findViewById(R.id.btnVote).performClick();
		waitFor(p::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		// The message must reach the Twitter timeline for the stored token and the Graph feed for
		// the stored Facebook token.
		assertTrue(get(server.url() + "/twitter/statuses/user_timeline.json", "OAuth oauth_token=\"9001-tokannaj\"")
				.contains(message));
		assertTrue(get(server.url() + "/graph/me/feed?access_token=fb-anna", null).contains(message));

		BackEnd.setLeagues(null, new Integer[] { 2 });
		holdBackground();
		// The result is delivered as an OK from ActPredict; the row shows the new prediction from
		// cached data at once, before the held reload runs.
		shadowOf(a).receiveResult(new Intent(a, ActPredict.class), Activity.RESULT_OK, null);
		assertEquals("2 0", shown(rowOf(a, 8), R.id.predictscore1_inactive, R.id.predictscore2_inactive));
		runHeld(); // the silent reload comes back with the other league's count
		layout(a.getListView());
		// The backend also holds the new home prediction for match 8.
		for (Match m : BackEnd.getMatchesTimestamp(null))
			if (m.id == 8)
				assertEquals(2, m.me_prediction.home_prediction);

		// not sharing the team's predictions: no box starts checked, unless all predictions are shared
		prefs.edit().putBoolean("SettingsSharePreMatchFavTeam", false).commit();
		// Built with no intent, so it reads the match to predict from GlobalCache.toPredict, which
		// was set before.
		assertFalse(checked(Robolectric.setupActivity(ActPredict.class), R.id.checktwitter));
		prefs.edit().putBoolean("SettingsSharePreMatchAny", true).putBoolean("SettingsShareOnFacebook", false).commit();
		ActPredict any = Robolectric.setupActivity(ActPredict.class);
		assertTrue(checked(any, R.id.checktwitter) && !checked(any, R.id.checkfacebook));
	}

	@Test
	public void aMatchThatHasKickedOffIsRefused() {
		signIn("carla@example.com", "secret3");
		ActMatches a = openMatches();
		// the list was loaded before kick-off: match 3 still looks open
		GlobalCache.toPredict = cached(3);
		// With is_live false the screen sends the vote, and the backend refuses it: a toast
		// appears, the screen stays open and match 3 stays unpredicted.
		GlobalCache.toPredict.is_live = false;
		ActPredict p = Robolectric.setupActivity(ActPredict.class);
		p.findViewById(R.id.btnVote).performClick();
		waitFor(() -> ShadowToast.showedToast("Server error, please try again"));
		assertFalse(p.isFinishing());
		for (Match m : BackEnd.getMatchesTimestamp(null))
			if (m.id == 3)
				assertFalse(m.me_has_predicted);
	}

	/** The predictions under the header as "rank name prediction points". */
	private static List<String> predictions(ListView list) {
		List<String> out = new ArrayList<String>();
		// Starts at 1, skipping the header row at position 0.
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			out.add(shown(row(list, i), R.id.myscore, R.id.fullname, R.id.latestbadge, R.id.score));
		return out;
	}

	@Test
	public void matchPageRanksFriendsAndFollowsTheScore() {
		signIn("anna@example.com", "secret1");
		ActActiveMatch page = tap(openMatches(), 3, ActActiveMatch.class);
		ListView list = page.getListView();
		// The header plus two friends' predictions.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		View header = row(list, 0);
		assertEquals("Amstel FC 1 0", shown(header, R.id.clubname, R.id.matchscore1, R.id.matchscore2));
		assertEquals(Arrays.asList("1 Anna Jansen 2 - 0 1", "2 Bram de Vries 1 - 1 0"), predictions(list));

		// A 1-1 score gives the friend who predicted 1-1 three points and moves that friend to the
		// top.
		server.setScore(3, 1, 1);
		shadowOf(page).clickMenuItem(R.id.refresh);
		waitFor(() -> predictions(list).get(0).equals("1 Bram de Vries 1 - 1 3"));
		assertEquals("1 1", shown(row(list, 0), R.id.matchscore1, R.id.matchscore2));

		server.setScore(3, 2, 0);
		// Advancing the main looper's clock by 10 seconds runs the page's timed reload without a
		// tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor(() -> predictions(list).get(0).equals("1 Anna Jansen 2 - 0 3"));

		// a score change reloads the predictions, and the backend fails: the shown list stays
		holdBackground();
		server.setScore(3, 1, 1);
		// The first runHeld runs the score reload and idle delivers it; the score change then
		// starts a predictions reload, which is held and fails because the server stops before it
		// runs.
		shadowOf(page).clickMenuItem(R.id.refresh);
		runHeld();
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
		runHeld();
		layout(list);
		shadowOf(Looper.getMainLooper()).idle();
		// The earlier ranking is still shown after the failed reload.
		assertEquals("1 Anna Jansen 2 - 0 3", predictions(list).get(0));
	}

	@Test
	public void fixturesShowALeaguesMatchesBySegment() {
		signIn("anna@example.com", "secret1");
		ActFixtures leagues = Robolectric.setupActivity(ActFixtures.class);
		ListView list = leagues.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(shown(row(list, i), R.id.text));
		// League names in adapter order.
		assertEquals(Arrays.asList("Eredivisie", "Premier League", "Primera Division", "Champions Cup", "Nations Trophy"), names);

		// Position 0's league has a live match, so its page opens on the Live segment; button_two
		// shows the scheduled matches and button_three the results.
		ActFixturesDetails live = details(leagues, 0);
		assertEquals(Arrays.asList("Amstel FC 1 - 0 '" + minute(3) + " Domstad United"), fixtures(live));
		((RadioButton) live.findViewById(R.id.button_two)).performClick();
		List<String> scheduled = fixtures(live);
		assertEquals(2, scheduled.size());
		assertTrue(scheduled.get(0).startsWith("Maasstad") && scheduled.get(1).startsWith("Polder Boys"));
		((RadioButton) live.findViewById(R.id.button_three)).performClick();
		assertEquals(Arrays.asList("Domstad United", "Amstel FC"), firstClubs(live));
		// a reload that finds a live match shows it under Live
		shadowOf(live).clickMenuItem(R.id.refresh);
		// The reload moves the segment back to Live because a live match is found.
		waitFor(() -> ((RadioButton) live.findViewById(R.id.button_one)).isChecked());
		assertEquals(Arrays.asList("Amstel FC 1 - 0 '" + minute(3) + " Domstad United"), fixtures(live));

		// no live match: opens on the scheduled ones; nothing but results: on those, latest first
		ActFixturesDetails noLive = details(leagues, 2);
		// The league at position 2 has no live match and opens on the scheduled segment; the one
		// at position 3 has only results and opens on those.
		assertTrue(((RadioButton) noLive.findViewById(R.id.button_two)).isChecked());
		assertEquals(Arrays.asList("Deportivo Valle", "Atletico Sierra"), firstClubs(noLive));
		ActFixturesDetails results = details(leagues, 3);
		assertTrue(((RadioButton) results.findViewById(R.id.button_three)).isChecked());
		assertEquals(Arrays.asList("Northgate Town", "Amstel FC"), firstClubs(results));

		// a reload that fails keeps the shown list
		holdBackground();
		shadowOf(results).clickMenuItem(R.id.refresh);
		server.stop();
		runHeld();
		layout(results.findViewById(R.id.listView1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Northgate Town", "Amstel FC"), firstClubs(results));
	}

	/**
	 * Reads the live minute from the backend for league 1, so the expected text does not depend on
	 * when the test runs; -1 when the match is absent.
	 */
	private static int minute(int id) {
		for (Match m : BackEnd.getLeagueFixtures(null, Utils.Timestamp(new Date()), 1))
			if (m.id == id)
				return m.minute;
		return -1;
	}

	private static ActFixturesDetails details(ActFixtures leagues, int position) {
		ListView list = leagues.findViewById(R.id.listView1);
		row(list, position).performClick();
		Intent next = shadowOf(leagues).getNextStartedActivity();
		ActFixturesDetails d = Robolectric.buildActivity(ActFixturesDetails.class, next).setup().get();
		// Waits until the details screen has loaded its list.
		waitFor(() -> ((ListView) d.findViewById(R.id.listView1)).getAdapter() != null);
		return d;
	}

	/**
	 * Each row as club1, score, minutesin and club2, with hidden texts left out.
	 */
	private static List<String> fixtures(ActFixturesDetails d) {
		ListView list = d.findViewById(R.id.listView1);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(shown(row(list, i), R.id.club1, R.id.score, R.id.minutesin, R.id.club2));
		return out;
	}

	private static List<String> firstClubs(ActFixturesDetails d) {
		ListView list = d.findViewById(R.id.listView1);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(shown(row(list, i), R.id.club1));
		return out;
	}

	private static List<Integer> ids(ActMatches a) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < a.getListView().getAdapter().getCount(); i++)
			ids.add(((Match) a.getListView().getAdapter().getItem(i)).id);
		return ids;
	}
}
