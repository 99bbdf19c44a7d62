/*
 * Calls BackEnd directly for a signed-in seed user, with no activity and a null context. It checks
 * the friends, today's matches and the user's fixtures against the seed data by comparing sorted
 * sets of names and ids.
 */
package com.elbenor.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbenor.AppTest;
import com.elbenor.Utils;
import com.elbenor.helpers.BackEnd;
import com.elbenor.models.Friend;
import com.elbenor.models.Match;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** The BackEnd calls no screen makes, for Anna (friends Bram and Carla; follows leagues 1, 2 and 4). */
public class BackEndCallsTest extends AppTest {

	private static Set<Integer> ids(List<Match> matches) {
		// A TreeSet, so the backend's order and any duplicates do not affect the comparison.
		Set<Integer> ids = new TreeSet<Integer>();
		for (Match m : matches)
			ids.add(m.id);
		return ids;
	}

	@Test
	public void friendsMatchesAndFixturesAnswer() {
		signIn("anna@example.com", "secret1");
		// A sorted set, so its toString gives the fixed order asserted below whatever order the
		// backend returns.
		Set<String> names = new TreeSet<String>();
		for (Friend f : BackEnd.getFriends(null))
			names.add(f.fullName);
		assertEquals("[Bram de Vries, Carla Gómez]", names.toString());

		long now = Utils.Timestamp(new Date());
		Set<Integer> today = ids(BackEnd.getMatches(null, now));
		assertTrue(today.contains(3) && today.contains(6));
		assertFalse(today.contains(5) || today.contains(11));
		Set<Integer> fixtures = ids(BackEnd.getUserFixtures(null, now));
		// Fixtures for the same timestamp include all of today's matches plus match 5, while match
		// 11 is in neither list.
		assertTrue(fixtures.containsAll(today) && fixtures.contains(5));
		assertFalse(fixtures.contains(11));
	}
}
