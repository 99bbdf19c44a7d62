/*
 * A Robolectric test of ActSelectFavoriteLeague in multi-select mode: it toggles league rows by
 * name, saves, and checks the followed leagues in BackEnd, the cleared GlobalCache entries and
 * today's matches. Rows are found by their visible label, so the list must be laid out before any
 * lookup.
 */
package com.elbenor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elbenor.AppTest;
import com.elbenor.GlobalCache;
import com.elbenor.R;
import com.elbenor.activities.ActSelectFavoriteLeague;
import com.elbenor.helpers.BackEnd;
import com.elbenor.models.Match;
import com.elbenor.models.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Choosing the followed leagues, as the profile and the matches placeholder open it. */
public class LeaguesTest extends AppTest {

	/** Row of the league with this name; its checkbox shows whether it is followed. */
	private static int row(ListView list, String name) {
		// Only laid-out children are searched; if no row has this label, an AssertionError naming
		// the league is thrown.
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(name))
				return i;
		throw new AssertionError(name);
	}

	private static boolean checked(ListView list, String name) {
		return ((CheckBox) list.getChildAt(row(list, name)).findViewById(R.id.checkbox)).isChecked();
	}

	private static void tap(ListView list, String name) {
		int i = row(list, name);
		// Clicks through the list with the row's view, position and id, the same path a real tap
		// takes.
		list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
		waitFor(() -> true);
	}

	@Test
	public void checkedLeaguesAreSavedAndTodaysMatchesFollowThem() {
		signIn("anna@example.com", "secret1");
		// Set to an empty list, so finding it null after saving proves that saving cleared the
		// cache.
		GlobalCache.userMatches = new ArrayList<Match>();
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ActSelectFavoriteLeague.class).putExtra("multi", true);
		ActSelectFavoriteLeague a = Robolectric.buildActivity(ActSelectFavoriteLeague.class, open).setup().get();
		ListView list = a.getListView();
		waitFor(() -> list.getChildCount() == 5);
		// Anna follows leagues 1, 2 and 4
		assertEquals(true, checked(list, "Eredivisie"));
		assertEquals(false, checked(list, "Primera Division"));
		assertEquals(true, checked(list, "Champions Cup"));
		tap(list, "Eredivisie");
		tap(list, "Primera Division");
		assertEquals(false, checked(list, "Eredivisie"));
		assertEquals(true, checked(list, "Primera Division"));
		a.findViewById(R.id.done).performClick();
		waitFor(a::isFinishing);
		assertEquals(200, shadowOf(a).getResultCode());
		assertNull(GlobalCache.userMatches);
		assertNull(GlobalCache.myProfile);

		List<Integer> followed = new ArrayList<Integer>();
		for (User.League l : BackEnd.getUser(a).Leagues)
			followed.add(l.id);
		// Anna's leagues start as 1, 2 and 4; unchecking Eredivisie (1) and checking Primera
		// Division (3) leaves 2, 3 and 4, in this order.
		assertEquals(List.of(2, 3, 4), followed);
		List<Match> today = BackEnd.getMatchesTimestamp(a);
		assertFalse(today.isEmpty());
		// team ids are the league's times 100
		for (Match m : today)
			assertEquals(true, m.home_team_id / 100 == 2 || m.home_team_id / 100 == 3);
	}
}
