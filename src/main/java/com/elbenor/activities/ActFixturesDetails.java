/*
 * Shows one league's matches in a list, split into live, scheduled and finished groups and
 * switched by a three-button segmented control. onCreate reads the league id and starts
 * FixturesLoader, which fetches matches off the UI thread, then sorts them into three lists on the
 * UI thread and picks the first group that is not empty. The shared field matches points at the
 * list being shown, and MatchAdapter reads it and view on every call, so both are set before a new
 * adapter is attached. The refresh menu item runs the loader again.
 */
package com.elbenor.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elbenor.R;
import com.elbenor.Utils;
import com.elbenor.helpers.BackEnd;
import com.elbenor.helpers.ImageLoader;
import com.elbenor.helpers.LoadingDialog;
import com.elbenor.helpers.Menu;
import com.elbenor.helpers.SegmentedRadioGroup;
import com.elbenor.models.Match;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ActFixturesDetails extends Activity implements RadioGroup.OnCheckedChangeListener {
	Context _context;
	String token;
	/**
	 * Usually aliases one of the three group lists, so sorting it in place reorders that group
	 * itself.
	 */
	List<Match> matches = new ArrayList<Match>();
	List<Match> live_matches = new ArrayList<Match>();
	List<Match> scheduled_matches = new ArrayList<Match>();
	List<Match> result_matches = new ArrayList<Match>();
	private SegmentedRadioGroup segmentText;
	/**
	 * Result code handed back to the calling activity when the user presses back.
	 */
	private static final int RESTARTACT = 200;
	/**
	 * Taken from the "leagueid" extra and used both for the backend fetch and the tracked page
	 * path.
	 */
	int league_id = 0;
  
	private enum Views {  
		LIVE, SCHEDULE, RESULTS;

	}
	/**
	 * Chooses which two values getView writes into the score and time slots of each row.
	 */
	private Views view = Views.LIVE;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.act_fixtures_detail);
      getWindow().setFormat(PixelFormat.RGBA_8888);
	  
      Bundle extras = getIntent().getExtras();
      // Bundle.getInt yields 0 when the key is absent.
      league_id = extras.getInt("leagueid");
      
	  _context = this;
	  findViewById(R.id.titlebar).setVisibility(View.GONE);
	  Menu.initialize(this, Menu.Pressed.FIXTURES);

	  segmentText = (SegmentedRadioGroup) findViewById(R.id.segment_text);
	  // Registered before the loader starts, so the loader's later check() calls reach
	  // onCheckedChanged.
	  segmentText.setOnCheckedChangeListener(this);
	  
	  
	  FixturesLoader loader  = new FixturesLoader();
	  loader.execute();  
	  
	  // For league 12 the tracked path is "/fixtures/league/12".
	  Utils.getTracker(_context).trackPageView(String.format("/fixtures/league/%s", league_id));
  }

  @Override
  public boolean onCreateOptionsMenu(android.view.Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.refresh, menu);
      return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      // Handle item selection
      switch (item.getItemId()) {
          case R.id.refresh:
        	  FixturesLoader loader  = new FixturesLoader();
        	  loader.execute();              
        	  return true;
          default:
              return super.onOptionsItemSelected(item);
      }
  }

  
  
  
  
  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
	// Only the segmented control is handled; other groups and unknown ids leave the list
	// unchanged.
	if (group == segmentText) {
	    switch(checkedId) { 
	        case R.id.button_one:  
	      	  	view = Views.LIVE;
	        	reloadList();
	        	break;
	        	
	        case R.id.button_two:
	      	  	view = Views.SCHEDULE;
	        	reloadList();	        	
	        	break;
	        	
	        case R.id.button_three:
	      	  	view = Views.RESULTS;
	        	reloadList();	        	
	        	break;
	    }		
	}

	
  }
  
  /**
   * Points matches at the group for the current view and attaches a fresh adapter. Scheduled
   * matches are sorted earliest first and results latest first, which reorders the stored group
   * lists themselves.
   */
  private void reloadList()
  {
	  switch(view)
	  {
	  case LIVE:
		  matches = live_matches;
		  break;
	  case SCHEDULE:
		  matches = scheduled_matches;
		  Collections.sort(matches, new ScheduledComparator());
		  break;
	  case RESULTS:
		  matches = result_matches;
		  Collections.sort(matches, new ResultComparator());
		  break;
	  }
	  
	  ListView listMatches = (ListView) findViewById(R.id.listView1);
		MatchAdapter ta = new MatchAdapter();
		listMatches.setAdapter(ta);
		listMatches.invalidate();
  }
  
  @Override
  public void onBackPressed()
  {
	// setResult must come before finish for the caller to receive the code.
	setResult(RESTARTACT); 
	finish();
  }


/**
 * Inner class, so it reads the activity's current matches and view rather than a copy taken when
 * it was built.
 */
class MatchAdapter extends BaseAdapter {
	LayoutInflater inflator = null;
	ImageLoader imageloader = new ImageLoader(_context, BackEnd.ImageType.CLUB);
	
	class ViewHolder {
		public TextView  club1, club2, score, timeleft;
		public ImageView image1, image2;
	}

	public MatchAdapter() {
	}

	@Override
	public int getCount() {
		return matches.size();
	}

	@Override
	public Match getItem(int position) {
		return matches.get(position);
	}

	@Override
	public long getItemId(int position) {
		return matches.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int pos = position;
		View v = convertView;
		Match t = matches.get(pos);
		
		ViewHolder holder;
		// New rows are inflated and their child views cached in a ViewHolder tag. Recycled rows
		// reuse that tag and skip the lookups.
		if (v == null) {
			holder = new ViewHolder();
			inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflator.inflate(R.layout.row_fixtures, null);
			holder.club1 = (TextView) v.findViewById(R.id.club1);
			holder.image1 = (ImageView) v.findViewById(R.id.club1image);
			holder.club2 = (TextView) v.findViewById(R.id.club2);
			holder.image2 = (ImageView) v.findViewById(R.id.club2image);
			holder.score = (TextView) v.findViewById(R.id.score);
			holder.timeleft = (TextView) v.findViewById(R.id.minutesin);
			v.setTag(holder);
		} else
			holder = (ViewHolder) v.getTag();
		
		String imageURL1 = BackEnd.getInfostradaUrl(t.home_team_id, BackEnd.ImageType.CLUB, BackEnd.ImageSize.SMALL);
		String imageURL2 = BackEnd.getInfostradaUrl(t.away_team_id, BackEnd.ImageType.CLUB, BackEnd.ImageSize.SMALL);
		holder.club1.setText(t.home_team);
		holder.club2.setText(t.away_team);
		imageloader.DisplayImage(imageURL1, holder.image1);
		imageloader.DisplayImage(imageURL2, holder.image2);
		
		
		

		String dateFormat = _context.getResources().getString(R.string.shortdateformat);
		String timeFormat = _context.getResources().getString(R.string.timeformat);
		
    	Date d = t.getUtcStart();
		// One formatter is switched between two patterns, so the date string must be produced
		// before the time pattern is applied.
		SimpleDateFormat df = Utils.getLocalFormatter();
		df.applyPattern(dateFormat);
    	String date = df.format(d);
		df.applyPattern(timeFormat);
    	String time = df.format(d);
		  
		// A scheduled row shows the kick-off time in the score slot with the date below. A result
		// shows a score such as "2 - 1" with the date. A live match shows the score and a minute
		// such as "'67".
		if (view == Views.SCHEDULE)
		{
			holder.score.setText(time);
			holder.timeleft.setText(date);
		} else if (view == Views.RESULTS)
		{
			holder.score.setText(String.format("%s - %s", t.home_score, t.away_score));
			holder.timeleft.setText(date);
		}
		else {
			holder.score.setText(String.format("%s - %s", t.home_score, t.away_score));
			holder.timeleft.setText(String.format("'%s", String.valueOf(t.minute)));
		}
		
		

		return v;
	}

}


/**
 * Orders by UTC start ascending, earliest kick-off first.
 */
public class ScheduledComparator implements Comparator<Match> {
    @Override
    public int compare(Match o1, Match o2) {
        return o1.getUtcStart().compareTo(o2.getUtcStart());
    }
    
}


/**
 * Arguments are swapped, so the latest kick-off comes first.
 */
public class ResultComparator implements Comparator<Match> {
    @Override
    public int compare(Match o1, Match o2) {
        return o2.getUtcStart().compareTo(o1.getUtcStart());
    }
    
}

/**
 * Shows a loading dialog, fetches the league's fixtures in the background and rebuilds the lists
 * on the UI thread.
 */
class FixturesLoader extends AsyncTask<Void, Void, Boolean> {
private LoadingDialog	m_ProgressDialog = null;   
private List<Match> loaded;

	@Override
	protected void onPreExecute() {
		m_ProgressDialog = new LoadingDialog(_context);
		m_ProgressDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... param) {
    	
		// the lists the adapter reads change on the UI thread, and only if loading succeeds
		loaded = BackEnd.getLeagueFixtures(_context, Utils.Timestamp(new Date()), league_id);
		
		// An empty but non-null list still counts as success.
		return (loaded == null) ? false : true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			// Clearing first keeps a repeated refresh from adding duplicates to the groups.
			live_matches.clear();
			result_matches.clear();
			scheduled_matches.clear();
			matches = loaded;
			for(Match m: matches)
			{
				// A match flagged both live and finished goes to the live group, since is_live is
				// tested first.
				if (m.is_live)
					live_matches.add(m);
				else if (m.is_finished)
					result_matches.add(m);
				else
					scheduled_matches.add(m);
			}
			segmentText = (SegmentedRadioGroup) findViewById(R.id.segment_text);
			
			// The shown group follows the order live, then scheduled, then results. check() goes
			// through onCheckedChanged only when the checked button actually changes. If all three
			// groups are empty, the list shows the empty live group.
			if (live_matches.size() > 0)
			{
				segmentText.check(R.id.button_one);
				matches = live_matches;
			}
			else if (scheduled_matches.size() > 0)
			{
				segmentText.check(R.id.button_two);
				matches = scheduled_matches;
				Collections.sort(matches, new ScheduledComparator());
			}
			else if (result_matches.size() > 0)
			{
				segmentText.check(R.id.button_three);
				matches = result_matches;
				Collections.sort(matches, new ResultComparator());
			}
			else
				matches = live_matches;
			
			
			ListView listMatches = (ListView) findViewById(R.id.listView1);
			MatchAdapter ta = new MatchAdapter();
			listMatches.setAdapter(ta);
		} else {
			// On failure the existing groups and list stay as they were, and only the dialog's
			// message changes.
			m_ProgressDialog.setDismissMessage("Error!");
		}
		// The dialog is dismissed in both the success and the failure case.
		m_ProgressDialog.dismiss();
	}
}

}
