/*
 * Robolectric tests for ActProfile and the screens it opens: match history, badges and settings,
 * along with ActPlaces and the bottom menu bar. Each test signs in a fixture user, builds an
 * activity and waits for background loads to fill its views. Taps are checked through the intent
 * that each click records with the shadow activity. Refresh and cache tests hold background work,
 * release it with runHeld or runNextHeld, and check what the screen shows before and after.
 */
package com.elbenor.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elbenor.AppTest;
import com.elbenor.GlobalCache;
import com.elbenor.R;
import com.elbenor.activities.ActActiveMatch;
import com.elbenor.activities.ActBadges;
import com.elbenor.activities.ActFixtures;
import com.elbenor.activities.ActFriends;
import com.elbenor.activities.ActMatchHistory;
import com.elbenor.activities.ActMatches;
import com.elbenor.activities.ActPlaces;
import com.elbenor.activities.ActProfile;
import com.elbenor.activities.ActSettings;
import com.elbenor.activities.ActSignup4;
import com.elbenor.helpers.BackEnd;
import com.elbenor.models.Match;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The profile and the screens it opens (match history, badges), places and the bottom menu. */
public class ProfileTest extends AppTest {

	/**
	 * Clicks the view and returns the intent that the click started, taken from the shadow's
	 * queue, so each call sees only the intent of its own click; it is null when the click started
	 * nothing.
	 */
	private static Intent started(Activity a, int button) {
		a.findViewById(button).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void profileShowsFiguresLeaderboardAndOpensItsScreens() {
		signIn("anna@example.com", "secret1");
		ActProfile a = Robolectric.buildActivity(ActProfile.class).setup().get();
		ListView board = a.findViewById(R.id.leaderboard);
		View r = root(a);
		// The name and the list load separately, so both are waited on; four rows means the header
		// plus the three friends.
		waitFor(() -> text(r, R.id.txtName).equals("Anna Jansen") && board.getAdapter() != null
				&& board.getAdapter().getCount() == 4);
		assertEquals("3", text(r, R.id.txtNumleagues));
		assertEquals("Amstel FC", text(r, R.id.txtFavTeamName));
		assertEquals("4", text(r, R.id.txtProfileMatches));
		assertEquals("3", text(r, R.id.txtProfileBadges));
		assertEquals("2", text(r, R.id.txtProfileMeisters));
		// 7 points on the way to 25
		assertEquals("25", text(r, R.id.totalpoints));
		assertEquals("7", text(r, R.id.indicatortext));
		// Only checks that the bar got a size from the 7-of-25 figure, not its exact width.
		assertTrue(a.findViewById(R.id.progressbar).getLayoutParams().width > 0);
		// the header is the list's first row, then the leaderboard
		assertEquals("Anna Jansen", text(board.getAdapter().getView(1, null, board), R.id.fullname));
		// Position 3 is Carla, the third board entry, shifted down by one by the header row.
		assertEquals("Carla Gómez", text(board.getAdapter().getView(3, null, board), R.id.fullname));

		assertEquals(ActMatchHistory.class.getName(), started(a, R.id.btnProfileMatches).getComponent().getClassName());
		assertEquals(ActBadges.class.getName(), started(a, R.id.btnProfileBadges).getComponent().getClassName());
		assertEquals(ActSettings.class.getName(), started(a, R.id.settings).getComponent().getClassName());
		Intent add = started(a, R.id.friend);
		assertEquals(ActSignup4.class.getName(), add.getComponent().getClassName());
		// The add-friend screen gets these two extras; the value 3 is checked as it stands.
		assertTrue(add.getBooleanExtra("hidestuff", false));
		assertEquals(3, add.getIntExtra("menupressed", 0));
		a.findViewById(R.id.btnProfileMeisters).performClick();
		// The Meisters button opens a dialog with the morefeatures message rather than a screen.
		assertEquals(a.getString(R.string.morefeatures), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// with Dirk's invite taken, a refresh keeps its dialog until the board, on the UI thread, has his row
		BackEnd.inviteFriend(a, BackEnd.getFriendsByName(a, "Dirk Smit").get(0).identifier);
		// The refresh queues the profile load and then the leaderboard load, and each runNextHeld
		// releases one of them, so after only the first the dialog must still be showing; after
		// the second the board has five rows, the header plus four friends.
		holdBackground();
		shadowOf(a).clickMenuItem(R.id.refresh);
		runNextHeld(); // the profile comes first
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		runNextHeld();
		layout(board);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && board.getAdapter().getCount() == 5);
	}

	@Test
	public void matchHistoryListsFinishedPredictionsLatestFirstAndOpensTheMatch() {
		signIn("anna@example.com", "secret1");
		ActMatchHistory a = Robolectric.buildActivity(ActMatchHistory.class).setup().get();
		ListView list = a.findViewById(R.id.listView1);
		// Waits only for the adapter to exist; the row count is then checked exactly.
		waitFor(() -> list.getAdapter() != null);
		ListAdapter rows = list.getAdapter();
		// Each row holds the club, the final score and the points earned, newest match first.
		String[][] want = { { "Riverside Rovers", "1 - 1", "3" }, { "Domstad United", "0 - 0", "0" },
				{ "Amstel FC", "2 - 1", "3" }, { "Real Costa", "4 - 2", "1" } };
		assertEquals(want.length, rows.getCount());
		for (int i = 0; i < want.length; i++) {
			View row = rows.getView(i, null, list);
			assertEquals(want[i][0], text(row, R.id.club1));
			assertEquals(want[i][1], text(row, R.id.score));
			assertEquals(want[i][2], text(row, R.id.points));
		}
		rows.getView(0, null, list).performClick();
		Intent match = shadowOf(a).getNextStartedActivity();
		assertEquals(ActActiveMatch.class.getName(), match.getComponent().getClassName());
		assertEquals(3, match.getIntExtra("pressed", 0)); // its menu marks the profile tab
		// Tapping the first row sets the match to predict to that row's match, id 6.
		assertEquals(6, GlobalCache.toPredict.id);

		// a history cached before the latest match finished: shown at once, then refreshed
		GlobalCache.userMatchesHistory = new ArrayList<Match>(GlobalCache.userMatchesHistory.subList(1, 4));
		holdBackground();
		ActMatchHistory again = Robolectric.buildActivity(ActMatchHistory.class).setup().get();
		ListView shown = again.findViewById(R.id.listView1);
		assertEquals(3, shown.getAdapter().getCount());
		runHeld();
		layout(shown);
		waitFor(() -> shown.getAdapter().getCount() == 4);
	}

	/** The titles of the badges whose picture is the server's (1 pixel wide) or the locked one. */
	private static String badges(GridView grid, boolean earned) {
		String titles = "";
		for (int i = 0; i < grid.getChildCount(); i++) {
			ImageView image = grid.getChildAt(i).findViewById(R.id.image);
			// An earned badge is told apart by its one-pixel-wide server bitmap, a locked one by
			// the resource it was created from; matching titles are joined with a trailing comma
			// in grid order.
			if (earned ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 1
					: shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.badge_locked)
				titles += text(grid.getChildAt(i), R.id.text) + ",";
		}
		return titles;
	}

	@Test
	public void badgesShowEarnedPicturesAndLockTheRest() {
		signIn("anna@example.com", "secret1");
		ActBadges a = Robolectric.buildActivity(ActBadges.class).setup().get();
		GridView grid = a.findViewById(R.id.gridbadges);
		// The earned pictures arrive after the grid is built, so the test waits on them; the
		// locked ones are then checked directly.
		waitFor(() -> badges(grid, true).equals("Rookie,Scorer,Meister,"));
		assertEquals("Regular,Grand Meister,Socialite,", badges(grid, false));
	}

	@Test
	public void placesIsComingSoonAndTheMenuOpensEachTab() {
		ActPlaces a = Robolectric.buildActivity(ActPlaces.class).setup().get();
		String shown = texts(root(a));
		assertTrue(shown.contains(a.getString(R.string.commingsoon)));
		assertTrue(shown.contains(a.getString(R.string.places_placeholder)));
		// A white label marks the tab of the current screen.
		assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.menu_places).findViewById(R.id.text)).getCurrentTextColor());
		int[] tabs = { R.id.menu_matches, R.id.menu_places, R.id.menu_friends, R.id.menu_fixtures, R.id.menu_profile };
		Class<?>[] opens = { ActMatches.class, ActPlaces.class, ActFriends.class, ActFixtures.class, ActProfile.class };
		for (int i = 0; i < tabs.length; i++)
			assertEquals(opens[i].getName(), started(a, tabs[i]).getComponent().getClassName());
		// After the tabs have started their screens, the places activity is finishing.
		assertTrue(a.isFinishing());
	}

	@Test
	public void aTabActsOnTheScreenWhoseBarItIsAfterGoingBack() {
		signIn("anna@example.com", "secret1");
		ActProfile profile = Robolectric.buildActivity(ActProfile.class).setup().get();
		// Settings is built from the intent that the profile's settings button started, then
		// finished, so the profile's own menu bar must still open friends and close the profile.
		Activity settings = Robolectric.buildActivity(ActSettings.class, started(profile, R.id.settings)).setup().get();
		settings.finish();
		assertEquals(ActFriends.class.getName(), started(profile, R.id.menu_friends).getComponent().getClassName());
		assertTrue(profile.isFinishing());
	}
}
