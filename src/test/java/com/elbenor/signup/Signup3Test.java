/*
 * Opens sign-up step 3 for a seed user with no followed league, picks a league and a team from
 * spinners and moves on. It then checks what the backend stores and which matches it serves.
 * Tapping next without a league is refused with a toast and leaves the user's leagues empty.
 */
package com.elbenor.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import com.elbenor.AppTest;
import com.elbenor.R;
import com.elbenor.activities.ActSignup3;
import com.elbenor.activities.ActSignup4;
import com.elbenor.helpers.BackEnd;
import com.elbenor.models.Match;
import com.elbenor.models.User;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Step 3 as a user without a followed league sees it (Eva in the seed). */
public class Signup3Test extends AppTest {

	private ActSignup3 open() {
		signIn("eva@example.com", "secret5");
		return Robolectric.buildActivity(ActSignup3.class).setup().get();
	}

	private static void pick(Spinner spinner, String name) {
		// The spinner's items load in the background, so this waits until it holds more than one
		// item before searching.
		waitFor(() -> spinner.getCount() > 1);
		// Selects every position whose item equals the name, so with duplicates the last one wins
		// and a missing name selects nothing.
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).equals(name))
				spinner.setSelection(i);
	}

	@Test
	public void savesLeagueAndTeamThenMatchesLoad() {
		ActSignup3 a = open();
		pick((Spinner) a.findViewById(R.id.leagueSpinner), "Premier League");
		pick((Spinner) a.findViewById(R.id.teamSpinner), "Harbour City");
		// The team label updates asynchronously after the selection, so the test waits for it
		// before tapping next.
		waitFor(() -> ((TextView) a.findViewById(R.id.teamname)).getText().toString().equals("Harbour City"));
		assertEquals("Premier League", ((TextView) a.findViewById(R.id.leaguename)).getText().toString());
		a.findViewById(R.id.next).performClick();
		waitFor(a::isFinishing);
		assertEquals(ActSignup4.class.getName(), nextStarted(a));

		User u = BackEnd.getUser(a);
		assertEquals(2, u.FavoriteLeague.id);
		assertEquals(203, u.Team.id);
		// what ActMatches loads: today's matches, now of the Premier League only
		List<Match> today = BackEnd.getMatchesTimestamp(a);
		assertFalse(today.isEmpty());
		// The test takes a team's league from its hundreds: 203 / 100 gives 2, so every home team
		// must belong to league 2.
		for (Match m : today)
			assertEquals(2, m.home_team_id / 100);
	}

	@Test
	public void nextWithoutLeagueIsRefused() {
		ActSignup3 a = open();
		a.findViewById(R.id.next).performClick();
		assertTrue(ShadowToast.showedToast(a.getString(R.string.fieldpickleague)));
		assertFalse(a.isFinishing());
		assertNull(nextStarted(a));
		// The refused tap writes nothing to the backend.
		assertTrue(BackEnd.getUser(a).Leagues.isEmpty());
	}
}
