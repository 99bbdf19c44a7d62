package com.elbenor.matches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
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
import com.elbenor.helpers.TwitterSession;
import com.elbenor.models.Match;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import twitter4j.auth.AccessToken;

/** Today's matches, predicting, a match's page and the fixtures, against the backend replacement. */
public class MatchesTest extends AppTest {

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
		for (Match m : GlobalCache.userMatches)
			if (m.id == id)
				return m;
		return null;
	}

	private static ActMatches openMatches() {
		ActMatches a = Robolectric.buildActivity(ActMatches.class).setup().get();
		waitFor(() -> a.getListView().getAdapter() != null || a.findViewById(R.id.placeholder).isShown() || a.isFinishing());
		return a;
	}

	/** Taps the match's row and opens the screen it asks for. */
	private static <T extends Activity> T tap(ActMatches a, int id, Class<T> screen) {
		rowOf(a, id).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	@Test
	public void todaysMatchesShowKickOffScoreOrFullTimeAndRefresh() {
		signIn("anna@example.com", "secret1");
		ActMatches a = openMatches();
		assertEquals(Arrays.asList(2, 6, 3, 7, 4, 8), ids(a));
		SimpleDateFormat df = Utils.getLocalFormatter();
		df.applyPattern("HH:mm");
		assertEquals("Starts at " + df.format(cached(8).getUtcStart()) + " - -", shown(rowOf(a, 8), R.id.matchstartingat,
				R.id.predictscore1_inactive, R.id.predictscore2_inactive, R.id.matchscore1, R.id.minutes));
		assertEquals("1 1", shown(rowOf(a, 4), R.id.predictscore1_inactive, R.id.predictscore2_inactive));
		Match live = cached(3);
		assertEquals(live.home_score + " " + live.away_score + " " + live.minute + "' Your prediction 2 0",
				shown(rowOf(a, 3), R.id.matchscore1, R.id.matchscore2, R.id.minutes, R.id.middletext, R.id.predictscore1,
						R.id.predictscore2, R.id.matchstartingat));
		assertEquals("0 0 FT Finished 1 0", shown(rowOf(a, 2), R.id.matchscore1, R.id.matchscore2, R.id.minutes,
				R.id.middletext, R.id.predictscore1, R.id.predictscore2));

		BackEnd.submitPredict(null, 8, 3, 2);
		shadowOf(a).clickMenuItem(R.id.refresh);
		waitFor(() -> shown(rowOf(a, 8), R.id.predictscore1_inactive, R.id.predictscore2_inactive).equals("3 2"));
	}

	private static List<Integer> ids(ActMatches a) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < a.getListView().getAdapter().getCount(); i++)
			ids.add(((Match) a.getListView().getAdapter().getItem(i)).id);
		return ids;
	}
}
