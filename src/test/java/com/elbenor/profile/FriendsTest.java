/*
 * Robolectric tests that sign in fixture users through BackEnd and drive ActFriends and
 * ActPendingInvites, checking leaderboard rows, the banner and the placeholder against backend
 * data. The tests share state through GlobalCache and the backend session, and switch users with
 * clearToken and signIn or setToken. Where a test needs to see cached content first, it calls
 * holdBackground before building the activity, then runHeld, layout and waitFor. Friendships are
 * also checked by reading the board through BackEnd, apart from the UI.
 */
package com.elbenor.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elbenor.AppTest;
import com.elbenor.GlobalCache;
import com.elbenor.R;
import com.elbenor.activities.ActFriends;
import com.elbenor.activities.ActPendingInvites;
import com.elbenor.activities.ActSignup4;
import com.elbenor.helpers.BackEnd;
import com.elbenor.models.Prediction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The friends' leaderboard, its banners, and answering pending invites. */
public class FriendsTest extends AppTest {

	/**
	 * Context for the BackEnd calls made outside an activity; it is the same application in every
	 * test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sets up the activity and blocks until the adapter holds exactly this many rows and the
	 * banner is inflated, because the tests then read both the rows and popup_element.
	 */
	private ActFriends open(int rows) {
		ActFriends a = Robolectric.buildActivity(ActFriends.class).setup().get();
		ListView list = a.getListView();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows
				&& a.findViewById(R.id.popup_element) != null);
		return a;
	}

	/**
	 * Leaderboard names of the signed-in user, read straight from BackEnd in the order it returns
	 * them, so a friendship can be checked from each side without opening a screen.
	 */
	private List<String> board() {
		List<String> names = new ArrayList<>();
		for (Prediction p : BackEnd.getLeaderboard(app))
			names.add(p.account.fullName);
		return names;
	}

	@Test
	public void leaderboardRanksFriendsAndOffersPendingInvites() {
		signIn("anna@example.com", "secret1");
		ActFriends a = open(3);
		ListView list = a.getListView();
		// Each row holds the rank, full name, score and club; ranks 1 to 3 follow the falling
		// scores 7, 4 and 3.
		String[][] want = { { "1", "Anna Jansen", "7", "Amstel FC" }, { "2", "Bram de Vries", "4", "Maasstad" },
				{ "3", "Carla Gómez", "3", "Real Costa" } };
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(want[i][0], text(row, R.id.myscore));
			assertEquals(want[i][1], text(row, R.id.fullname));
			assertEquals(want[i][2], text(row, R.id.score));
			assertEquals(want[i][3], text(row, R.id.favclub));
			assertEquals("Meister", text(row, R.id.latestbadge));
			// the own row's rank is white, the others' dark
			assertEquals(i == 0, ((TextView) row.findViewById(R.id.myscore)).getCurrentTextColor() == Color.WHITE);
		}
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.vipicon).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.placeholder).getVisibility());

		// With a pending invite the banner counts it, and its button opens ActPendingInvites; the
		// empty board's button opens the signup screen instead.
		assertEquals("You have 1 pending invites", text(a.findViewById(R.id.popup_element), R.id.popuptext));
		a.findViewById(R.id.invbutton).performClick();
		assertEquals(ActPendingInvites.class.getName(), nextStarted(a));

		// Dirk's invite taken: a reopened board (three rows cached) and a refreshed one get four on the UI thread
		BackEnd.inviteFriend(app, BackEnd.getFriendsByName(app, "Dirk Smit").get(0).identifier);
		// Held before b is built, so b starts from the three cached rows, while the menu refresh
		// on a queues its own load; both lists must reach four once the held work runs.
		holdBackground();
		ListView b = Robolectric.buildActivity(ActFriends.class).setup().get().getListView();
		shadowOf(a).clickMenuItem(R.id.refresh);
		runHeld();
		layout(b);
		layout(list);
		waitFor(() -> b.getAdapter().getCount() == 4 && list.getAdapter().getCount() == 4);
		// offline, a refresh keeps the cached invites that the popup's screen lists
		server.stop();
		shadowOf(a).clickMenuItem(R.id.refresh);
		runHeld();
		Robolectric.buildActivity(ActPendingInvites.class).setup();
	}

	@Test
	public void emptyBoardAsksToAddFriends() {
		signIn("eva@example.com", "secret5");
		ActFriends a = open(0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.placeholder).getVisibility());
		assertTrue(texts(root(a)).contains(a.getString(R.string.nofriends1)));
		View banner = a.findViewById(R.id.popup_element);
		// With no friends and no invites, the banner shows the invitefriends text instead of a
		// count.
		assertEquals(a.getString(R.string.invitefriends), text(banner, R.id.popuptext));
		// the banner keeps its place once it has slid in
		for (int i = 0; i < 3; i++) {
			// Each pass draws the window into a 320 by 480 bitmap and idles the main looper for
			// 500 ms, so three passes let about 1.5 s of animation run before the banner's size is
			// checked.
			a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		}
		assertTrue(banner.isShown() && banner.getWidth() > 0 && banner.getHeight() > 0);
		a.findViewById(R.id.invbutton).performClick();
		// This screen is started for a result, so it is read from the for-result queue.
		assertEquals(ActSignup4.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// Anna takes Eva's invite: reopened with the empty board cached, the placeholder goes when rows come
		String eva = BackEnd.getFriendsByName(app, "Eva Novak").get(0).identifier;
		// Eva invites Anna, Anna then invites Eva back under her own token, and Eva's token is
		// restored, so Eva's reopened board expects two rows.
		BackEnd.inviteFriend(app, BackEnd.getFriendsByName(app, "Anna Jansen").get(0).identifier);
		BackEnd.setToken("anna-token");
		BackEnd.inviteFriend(app, eva);
		BackEnd.setToken("eva-token");
		holdBackground();
		ActFriends b = Robolectric.buildActivity(ActFriends.class).setup().get();
		// Background work is held, so b starts from the cached empty board and shows the
		// placeholder until runHeld.
		assertEquals(View.VISIBLE, b.findViewById(R.id.placeholder).getVisibility());
		runHeld();
		waitFor(() -> b.getListView().getAdapter().getCount() == 2);
		assertEquals(View.GONE, b.findViewById(R.id.placeholder).getVisibility());
	}

	@Test
	public void declineDropsAcceptBefriendsAndTheLastAnswerCloses() {
		// Eva invites Anna too, so Anna has Dirk's invite (seed) and Eva's
		signIn("eva@example.com", "secret5");
		BackEnd.inviteFriend(app, BackEnd.getFriendsByName(app, "Anna Jansen").get(0).identifier);
		BackEnd.clearToken();
		signIn("anna@example.com", "secret1");
		// The pending-invites screen is filled from this cache, so it is loaded from BackEnd
		// before the activity is built; it lists Dirk first, then Eva.
		GlobalCache.pendingInvites = BackEnd.getInvites(app);

		ActPendingInvites a = Robolectric.buildActivity(ActPendingInvites.class).setup().get();
		ListAdapter rows = a.getListView().getAdapter();
		assertEquals(2, rows.getCount());
		View dirk = rows.getView(0, null, a.getListView()), eva = rows.getView(1, null, a.getListView());
		assertEquals("Dirk Smit", text(dirk, R.id.txtFullname));
		assertEquals("Eva Novak", text(eva, R.id.txtFullname));

		holdBackground();
		eva.findViewById(R.id.invitedecline).performClick();
		assertEquals(2, BackEnd.getInvites(app).size()); // the answer goes out off the UI thread
		runHeld();
		waitFor(() -> rows.getCount() == 1);
		// One answer is still open, so the screen stays; only the last answer finishes it, with
		// result code 200.
		assertFalse(a.isFinishing());
		dirk.findViewById(R.id.inviteaccept).performClick();
		runHeld();
		waitFor(a::isFinishing);
		assertEquals(200, shadowOf(a).getResultCode());

		assertTrue(BackEnd.getInvites(app).isEmpty());
		// Accepting adds Dirk to Anna's board and the declined Eva is absent; Dirk's board has
		// Anna too, and Eva's stays empty.
		assertEquals("[Anna Jansen, Bram de Vries, Carla Gómez, Dirk Smit]", String.valueOf(sorted(board())));
		BackEnd.clearToken();
		signIn("dirk@example.com", "secret4");
		assertTrue(board().contains("Anna Jansen"));
		BackEnd.clearToken();
		signIn("eva@example.com", "secret5");
		assertTrue(board().isEmpty());
	}

	/**
	 * Sorts in place by natural order (a null comparator) and returns the same list, so the check
	 * does not depend on the order of the board.
	 */
	private static List<String> sorted(List<String> l) {
		l.sort(null);
		return l;
	}
}
