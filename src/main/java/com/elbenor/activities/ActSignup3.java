/*
 * Two dependent pickers: LeagueLoader fills the league spinner from BackEnd's national leagues,
 * and picking a league clears any team and starts TeamLoader for that league's teams. Each spinner
 * holds the names behind a prompt entry at position 0, so position p stands for list item p - 1.
 * The labels beside the spinners open them on tap. SaveChoice writes the favourite league, then
 * the team if any, then the followed league, before moving on to step 4.
 */
package com.elbenor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elbenor.R;
import com.elbenor.Utils;
import com.elbenor.helpers.BackEnd;
import com.elbenor.helpers.ImageLoader;
import com.elbenor.helpers.LoadingDialog;
import com.elbenor.models.League;
import com.elbenor.models.Team;

import java.util.ArrayList;
import java.util.List;

/**
 * Sign-up step 3, also opened by BackEnd's errorAction when the user follows no league. The
 * favourite league comes from the national leagues and the team from that league, each through its
 * spinner, whose first entry means "none". Next saves both, follows the league and opens step 4.
 */
public class ActSignup3 extends Activity {

	private Context _context;
	/**
	 * Holds the loaded leagues in spinner order, offset by one for the prompt entry.
	 */
	private List<League> leagues = new ArrayList<League>();
	private List<Team> teams = new ArrayList<Team>();
	/**
	 * Stays null until a league is picked, and Next refuses to continue while it is null.
	 */
	private League selectedLeague = null;
	/**
	 * Optional: it stays null when no team is picked, and then no team is saved.
	 */
	private Team selectedTeam = null;
	private TextView leagueText;
	private TextView teamText;
	private Spinner spLeagues;
	private Spinner spTeams;
	/**
	 * One loader per image type, for competition logos and club crests.
	 */
	private ImageLoader leagueLoader;
	private ImageLoader teamLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_context = this;
		setContentView(R.layout.act_signup3);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// The title bar is hidden and the app bar's Next button is shown in its place.
		findViewById(R.id.title).findViewById(R.id.titlebar).setVisibility(View.GONE);
		Button next = (Button) findViewById(R.id.title).findViewById(R.id.appbar).findViewById(R.id.next);
		next.setVisibility(View.VISIBLE);
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nextStep();
			}
		});

		leagueText = (TextView) findViewById(R.id.league);
		teamText = (TextView) findViewById(R.id.favteam);

		spLeagues = (Spinner) findViewById(R.id.leagueSpinner);
		spLeagues.setPrompt(getResources().getString(R.string.select_favorite_league));
		// The listeners are attached before any adapter, so they also handle the first selection,
		// which is position 0 and returns at once.
		spLeagues.setOnItemSelectedListener(new leagueSelectionHandler());
		spTeams = (Spinner) findViewById(R.id.teamSpinner);
		spTeams.setPrompt(getResources().getString(R.string.select_favorite_team));
		spTeams.setOnItemSelectedListener(new teamSelectionHandler());

		leagueText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				spLeagues.performClick();
			}
		});
		teamText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Teams are loaded once a league is picked.
				if (selectedLeague != null)
					spTeams.performClick();
			}
		});

		leagueLoader = new ImageLoader(_context, BackEnd.ImageType.COMPETITION);
		teamLoader = new ImageLoader(_context, BackEnd.ImageType.CLUB);
		new LeagueLoader().execute();

		Utils.getTracker(_context).trackPageView("/signup3");
	}

	/**
	 * A league is required; a team is not.
	 */
	private void nextStep() {
		if (selectedLeague == null) {
			Toast.makeText(_context, getResources().getString(R.string.fieldpickleague), Toast.LENGTH_LONG).show();
			return;
		}
		new SaveChoice().execute();
	}

	/**
	 * Inserts first at index 0 of the passed list itself. For example, leagues [A, B] give names
	 * [prompt, A, B], and a pick at position 2 maps to leagues.get(1), which is B.
	 */
	private ArrayAdapter<String> namesAdapter(String first, List<String> names) {
		names.add(0, first);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(_context, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	class LeagueLoader extends AsyncTask<Void, Void, Boolean> {
		private LoadingDialog m_ProgressDialog = null;
		private List<League> loaded;

		@Override
		protected void onPreExecute() {
			m_ProgressDialog = new LoadingDialog(_context);
			m_ProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... param) {
			loaded = BackEnd.getNationalLeagues(_context);
			// A null list or BackEnd's error flag counts as failure and leaves the spinner without
			// entries.
			return !BackEnd.activeError && loaded != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				leagues = loaded;
				List<String> names = new ArrayList<String>();
				for (League l : leagues)
					names.add(l.name);
				spLeagues.setAdapter(namesAdapter(getResources().getString(R.string.select_favorite_league), names));
			} else
				m_ProgressDialog.setDismissMessage("Error!");
			m_ProgressDialog.dismiss();
		}
	}

	class TeamLoader extends AsyncTask<Integer, Void, Boolean> {
		private LoadingDialog m_ProgressDialog = null;
		private List<Team> loaded;

		@Override
		protected void onPreExecute() {
			m_ProgressDialog = new LoadingDialog(_context);
			m_ProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Integer... leagueID) {
			// leagueID[0] is the league id passed to execute.
			loaded = BackEnd.getTeamsByLeague(_context, leagueID[0]);
			return !BackEnd.activeError && loaded != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// The new adapter replaces the old team list, so the spinner starts again at the
				// prompt.
				teams = loaded;
				List<String> names = new ArrayList<String>();
				for (Team t : teams)
					names.add(t.display_name);
				spTeams.setAdapter(namesAdapter(getResources().getString(R.string.select_favorite_team), names));
			} else
				m_ProgressDialog.setDismissMessage("Error!");
			m_ProgressDialog.dismiss();
		}
	}

	class SaveChoice extends AsyncTask<Void, Void, Boolean> {
		private LoadingDialog m_ProgressDialog = null;

		@Override
		protected void onPreExecute() {
			m_ProgressDialog = new LoadingDialog(_context, "Saving...");
			m_ProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... param) {
			// Stops at the first "0" reply; saves made before it are not undone.
			if ("0".equals(BackEnd.setFavLeague(_context, selectedLeague.id)))
				return false;
			if (selectedTeam != null && "0".equals(BackEnd.setTeam(_context, selectedTeam.id)))
				return false;
			// Following the favourite league is what lets the matches load.
			return !"0".equals(BackEnd.setLeagues(_context, new Integer[] { selectedLeague.id }));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				m_ProgressDialog.setDismissMessage("Success!");
				// finish keeps this step out of the back stack once the choice is saved.
				startActivity(new Intent(_context, ActSignup4.class));
				finish();
			} else
				m_ProgressDialog.setDismissMessage("Failed!");
			m_ProgressDialog.dismiss();
		}
	}

	public class leagueSelectionHandler implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Position 0 is the prompt entry.
			if (pos == 0)
				return;
			// For example, pos 1 is leagues.get(0), the first loaded league.
			selectedLeague = leagues.get(pos - 1);
			leagueText.setText(selectedLeague.name);
			((TextView) findViewById(R.id.leaguename)).setText(selectedLeague.name);
			leagueLoader.DisplayImage(
					BackEnd.getInfostradaUrl(selectedLeague.id, BackEnd.ImageType.COMPETITION, BackEnd.ImageSize.MEDIUM),
					(ImageView) findViewById(R.id.leagueimage), 0);

			// A new league clears the team, which must come from that league.
			selectedTeam = null;
			teamText.setText("");
			((TextView) findViewById(R.id.teamname)).setText(R.string.favteam);
			((ImageView) findViewById(R.id.teamimage)).setImageResource(R.drawable.club_placeholder);
			// Each pick starts its own TeamLoader with this league's id.
			new TeamLoader().execute(selectedLeague.id);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	public class teamSelectionHandler implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Returning to the prompt keeps any earlier team; only a league change clears it.
			if (pos == 0)
				return;
			// The offset is the same as for the leagues, so pos 3 is teams.get(2).
			selectedTeam = teams.get(pos - 1);
			teamText.setText(selectedTeam.display_name);
			((TextView) findViewById(R.id.teamname)).setText(selectedTeam.display_name);
			teamLoader.DisplayImage(
					BackEnd.getInfostradaUrl(selectedTeam.id, BackEnd.ImageType.CLUB, BackEnd.ImageSize.MEDIUM),
					(ImageView) findViewById(R.id.teamimage), 0);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
}
