/*
 * Base for the Robolectric tests. Before each test it starts a BackendServer and sets system
 * properties so that BackEnd, twitter4j and FacebookConnector all talk to it, then clears the
 * stored token and GlobalCache; after the test it stops the server. signIn stands in for a login.
 * waitFor pumps the main looper, and holdBackground, runHeld and runNextHeld decide when AsyncTask
 * background work runs. The remaining helpers read what a screen shows or drive a picker.
 */
package com.elbenor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elbenor.activities.ActSelectSignupCountry;
import com.elbenor.backend.BackendServer;
import com.elbenor.helpers.BackEnd;
import com.elbenor.helpers.TwitterSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.conf.ConfigurationFactory;

/**
 * Starts the backend replacement from stubs/ for each test and points BackEnd at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static {
		// twitter4j keeps the settings it read first; this factory reads them (so each test's
		// twitter4j.restBaseURL) again for every TwitterFactory.
		System.setProperty("twitter4j.configurationFactory", TwitterSettings.class.getName());
	}

	/**
	 * Builds a new Configuration on every call, reading the property as it stands at that moment.
	 */
	public static class TwitterSettings implements ConfigurationFactory {
		public Configuration getInstance() {
			return new ConfigurationBuilder().setRestBaseURL(System.getProperty("twitter4j.restBaseURL")).build();
		}

		public Configuration getInstance(String treePath) {
			return getInstance();
		}

		public void dispose() {
		}
	}

	protected BackendServer server;

	@Before
	public void startBackend() throws Exception {
		// Started with port 0; the URLs below are set before any screen or helper reads them.
		server = BackendServer.start(0);
		System.setProperty("backend.url", server.url());
		System.setProperty("twitter4j.restBaseURL", server.url() + "/twitter/");
		System.setProperty("facebook.graph.url", server.url() + "/graph/");
		// Clearing the token and cache keeps one test's sign-in and loaded data out of the next.
		BackEnd.clearToken();
		GlobalCache.clear();
	}

	@After
	public void stopBackend() {
		server.stop();
	}

	/** Signs in as a seed user the way ActLogin leaves it: token set and stored. */
	protected void signIn(String email, String password) {
		String token = BackEnd.getToken(null, email, password).token;
		BackEnd.setToken(token);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("userTOKEN", token).commit();
	}

	/** Runs the main looper until the condition holds, while AsyncTasks work on their threads. */
	protected static void waitFor(BooleanSupplier condition) {
		// A 10-second deadline. Each round first runs pending main-thread work such as posted
		// AsyncTask results, then checks, then sleeps 20 ms so background threads progress; a
		// condition that is already true still flushes the looper once.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("condition not met in time");
	}

	/**
	 * Static, and emptied by holdBackground; the overridden executor queues each task's work here
	 * instead of running it on a thread.
	 */
	private static final List<Runnable> held = new ArrayList<Runnable>();

	/** From now on an AsyncTask's background work waits for runHeld. */
	protected static void holdBackground() {
		held.clear();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
	}

	/** Runs the held background work here; results still wait for the main looper. */
	protected static void runHeld() {
		while (!held.isEmpty())
			runNextHeld();
	}

	/** Runs the earliest held background work alone. */
	protected static void runNextHeld() {
		// remove(0) throws when nothing is held.
		held.remove(0).run();
	}

	/** Lays the list out a pixel shorter, as an opening keyboard does; a list whose count changed unannounced throws. */
	protected static void layout(ListView list) {
		// Changing the bottom forces a new layout pass, which is when ListView compares its count
		// with its adapter's.
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 1);
	}

	protected static View root(Activity activity) {
		// The first child of the content frame is the root inflated by setContentView.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** All texts the screen shows, joined with newlines. */
	protected static String texts(View view) {
		StringBuilder out = new StringBuilder();
		// isShown needs the view and all its ancestors visible and attached, so hidden texts are
		// skipped; children of a hidden group are still walked, but fail the same test.
		if (view instanceof TextView && view.isShown()) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}

	/** The text of the view with this id inside v. */
	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Stores a Twitter session as an earlier sign-in leaves it. */
	protected static void storeTwitter(String token) {
		// The secret is always "secret"; the same string is passed as the token and as the second
		// argument.
		new TwitterSession(RuntimeEnvironment.getApplication()).storeAccessToken(new AccessToken(token, "secret"), token);
	}

	/** Picks a country for the sign-up form through its picker, as a tap there does. */
	protected static void pickCountry(Activity form, String name) {
		form.findViewById(R.id.country).performClick();
		// The form starts the picker for a result; the picker is built from that intent, its row
		// at the name's index in R.array.countries is clicked, and its result is handed back to
		// the form.
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		Activity picker = Robolectric.buildActivity(ActSelectSignupCountry.class, pick).setup().get();
		int at = Arrays.asList(form.getResources().getStringArray(R.array.countries)).indexOf(name);
		((ListView) picker.findViewById(R.id.listView1)).performItemClick(null, at, at);
		shadowOf(form).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	protected static String nextStarted(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Null when nothing has been started since the last call.
		return intent == null ? null : intent.getComponent().getClassName();
	}
}
