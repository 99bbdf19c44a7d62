/*
 * Shows the user's friends ranking as a list, one row per Prediction with rank, points, badge,
 * club and avatar, styled by whether the row is the user and whether they are VIP. The activity
 * and its loader tasks share the predictions field, which the adapter reads on every call.
 * GlobalCache keeps the last leaderboard and pending invites between visits. A cached leaderboard
 * is shown at once and refreshed quietly, while without one a loading dialog covers the first
 * fetch. Invites load alongside: a non-empty result opens the invites popup, and an empty one with
 * no friends opens the add-friends popup and the placeholder.
 */
package com.elbenor.activities;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbenor.GlobalCache;
import com.elbenor.R;
import com.elbenor.Utils;
import com.elbenor.helpers.BackEnd;
import com.elbenor.helpers.ImageLoader;
import com.elbenor.helpers.LoadingDialog;
import com.elbenor.helpers.Menu;
import com.elbenor.helpers.PopupDialog;
import com.elbenor.models.Invite;
import com.elbenor.models.Prediction;

import java.util.List;

public class ActFriends extends ListActivity {
  /**
   * Result code that, when returned by a started activity, makes onActivityResult relaunch this
   * screen from scratch.
   */
  private final static int RESTARTACT = 200;
  /**
   * Request code for the add-friend screen; onActivityResult acts on the result code alone, so
   * this value is not checked there.
   */
  private final static int CLOSEME = 1;
  
  private  Context _context;
  private Activity _act;
  
  /**
   * Rows read by PredictionAdapter. The loaders replace this list rather than change it, always on
   * the UI thread. It can be the same list object as GlobalCache.profileLeaderboard, since
   * onCreate assigns the cache directly.
   */
  private List<Prediction> predictions;
  
  /**
   * Set when the first row is inflated; getView fetches the inflater again on each inflation, so
   * this is only a holder.
   */
  private LayoutInflater vi;
  
  
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_friends);
    getWindow( ).setFormat( PixelFormat.RGBA_8888 );
    _context= this;
    _act = this;
    
    // The placeholder starts hidden and is shown only once the list is known to be empty.
    showPlaceholder(false);
    
    findViewById(R.id.settings).setVisibility(View.GONE);
    
    // Marks the friends entry as pressed in the shared menu.
    Menu.initialize(this,Menu.Pressed.FRIENDS);
    
    Button myButton = (Button) findViewById(R.id.friend);
    myButton.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // The two extras are passed to ActSignup4. Its result comes back in onActivityResult,
            // where RESULT_OK closes this screen too and RESTARTACT reloads it.
            Intent i = new Intent(_context,ActSignup4.class);
            i.putExtra("hidestuff", true);
            i.putExtra("menupressed", 1);
            startActivityForResult(i,CLOSEME);
        }
    });
    
    findViewById(R.id.titlebar).setVisibility(View.VISIBLE);
    TextView titlebarText = ((TextView)findViewById(R.id.titlebar).findViewById(R.id.act_title));
    titlebarText.setText(this.getResources().getString(R.string.friends));
    
    // A cached leaderboard is shown at once with no dialog, then refreshed in the background;
    // PredictionLoaderSilent repeats this adapter setup in its onPreExecute before it fetches.
    if(GlobalCache.profileLeaderboard != null)
    {
      predictions = GlobalCache.profileLeaderboard;
      
      if(predictions.size() == 0)
        showPlaceholder(true);
        
      PredictionAdapter adapter = new PredictionAdapter();
      setListAdapter(adapter);
      
      new PredictionLoaderSilent().execute();
    }
    else
    {
      // No cache yet, so the blocking loader shows a dialog and fills both the cache and the
      // adapter itself.
      new PredictionLoader().execute();
    }
    // Cached invites raise the popup right away; InviteLoader may show it again once fresh invites
    // arrive.
    if(GlobalCache.pendingInvites != null && GlobalCache.pendingInvites.size() != 0)
    {
      PopupDialog.show(_act,PopupDialog.Action.INVITES);
    }
    new InviteLoader().execute();
    
    Utils.getTracker(_context).trackPageView("/friends");
  }
  
  @Override
  public boolean onCreateOptionsMenu(android.view.Menu menu) 
  {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.refresh, menu);
      return true;
  }

  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
      boolean handled = false;
      // Refresh reloads both lists. It always uses the dialog-showing loader, even when a cached
      // leaderboard exists.
      switch (item.getItemId()) 
      {
          case R.id.refresh:
          new PredictionLoader().execute();
          new InviteLoader().execute();
          handled = true;
              break;
      }
          
      if (!handled) 
      {
          handled = super.onOptionsItemSelected(item);
      }
      return handled;
  }  
  
  
  
  /**
   * Fetches pending invites off the UI thread. On success it stores them in GlobalCache and
   * chooses which popup, if any, to show.
   */
  class InviteLoader extends AsyncTask<Void, Void, Boolean>
  {
    private List<Invite> loaded;

    @Override protected Boolean doInBackground(Void... param) 
    {
      // the cache is replaced on the UI thread, and only if loading succeeds
      loaded = BackEnd.getInvites(_context);
      
      // A raised BackEnd.activeError or a null list both count as failure, so the previous cached
      // invites stay in place and no popup is shown.
      if(BackEnd.activeError)
        return false;
      
      if (loaded == null)
        return false;
  
      return true;
    }
    
    protected void onPostExecute(Boolean result) 
    {     
      if(result)
      {
        GlobalCache.pendingInvites = loaded;
        // Invites take priority, and the add-friends prompt is considered only when there are
        // none. Example: 0 invites and 0 predictions shows ADDFRIENDS and the placeholder. 0
        // invites while predictions is still null, because the leaderboard has not loaded yet,
        // shows nothing.
        if(GlobalCache.pendingInvites.size() != 0)
        {
          PopupDialog.show(_act,PopupDialog.Action.INVITES);
        }
        else
        {
          if(predictions != null)
          {
            if(predictions.size() == 0)
            {
              PopupDialog.show(_act,PopupDialog.Action.ADDFRIENDS);
              showPlaceholder(true);
            }
          }
        }
      }      
    }
  }
  
  
  /**
   * Blocking leaderboard fetch, used for the first load and for refresh. The dialog shown in
   * onPreExecute is dismissed in onPostExecute whether or not loading succeeded.
   */
  class PredictionLoader extends AsyncTask<Void, Void, Boolean>
  {
    private LoadingDialog m_ProgressDialog = null;
    private List<Prediction> loaded;

    @Override
    protected void onPreExecute() 
    {
      m_ProgressDialog = new LoadingDialog(_context);
      m_ProgressDialog.show();
    }
    
    @Override protected Boolean doInBackground(Void... param) 
    {
      // the list shown by the adapter changes on the UI thread, and only if loading succeeds
      loaded = BackEnd.getLeaderboard(_context);
      
      if(BackEnd.activeError)
        return false;
      
      if (loaded == null)
        return false;
      
      return true;
    }
    
    protected void onPostExecute(Boolean result) 
    {
      if(result)
      {
        predictions = loaded;
        // With no cache, the fresh list becomes the cache and gets a new adapter. Otherwise
        // GlobalCache.profileLeaderboard is not reassigned here; the existing adapter is told to
        // redraw from the new predictions field, and a new adapter is created if none is set.
        if(GlobalCache.profileLeaderboard == null)
        {
          GlobalCache.profileLeaderboard = predictions;
          PredictionAdapter adapter = new PredictionAdapter();
          setListAdapter(adapter);
        }
        else
        {
          // The cast holds because this activity only ever sets a PredictionAdapter.
          PredictionAdapter adapter = (PredictionAdapter)getListAdapter();
          if(adapter != null)
            adapter.notifyDataSetChanged();
          else
          {
            adapter = new PredictionAdapter();
            setListAdapter(adapter);
          }
        }
        
        // The placeholder follows emptiness only on success; on failure the previous rows and
        // placeholder state remain.
        showPlaceholder(predictions.size() == 0);
      }
      m_ProgressDialog.dismiss();
    }
  }
  
  /**
   * Background refresh with no dialog, used when a cached leaderboard exists. On success it also
   * replaces the cache, so the next visit opens with these rows.
   */
  class PredictionLoaderSilent extends AsyncTask<Void, Void, Boolean>
  {
    private List<Prediction> loaded;

    @Override
    protected void onPreExecute() 
    {
      // Rebinds the cached list with a fresh adapter before the fetch; onCreate has already done
      // the same just before starting this task.
      if(GlobalCache.profileLeaderboard != null)
      {
        predictions = GlobalCache.profileLeaderboard;
        
        PredictionAdapter adapter = new PredictionAdapter();
        setListAdapter(adapter);
      }
    }
    
    @Override protected Boolean doInBackground(Void... param) 
    {
      loaded = BackEnd.getLeaderboard(_context);
      
      if(BackEnd.activeError)
        return false;
      
      if (loaded == null)
        return false;
      
      return true;
    }
    
    protected void onPostExecute(Boolean result) 
    {
      if(result)
      {
        predictions = loaded;
        if(GlobalCache.profileLeaderboard == null)
        {
          GlobalCache.profileLeaderboard = predictions;
          PredictionAdapter adapter = new PredictionAdapter();
          setListAdapter(adapter);
        }
        else
        {
          // Unlike PredictionLoader, this also updates the cache. notifyDataSetChanged shows the
          // new rows because the adapter reads the predictions field on each call and holds no
          // copy of its own.
          GlobalCache.profileLeaderboard = predictions;
          PredictionAdapter adapter = (PredictionAdapter)getListAdapter();
          adapter.notifyDataSetChanged();
        }
        
        showPlaceholder(predictions.size() == 0);
      }
    }
  }
  
  /**
   * GONE rather than INVISIBLE, so the hidden placeholder takes no layout space.
   */
  private void showPlaceholder(boolean show)
  {
    View v = findViewById(R.id.placeholder);
    if(show)
      v.setVisibility(View.VISIBLE);
    else
      v.setVisibility(View.GONE);
  }  
  
  /**
   * Binds predictions to rows by position. It reads the outer predictions field on every call, so
   * replacing that field and calling notifyDataSetChanged is enough to show new data.
   */
  class PredictionAdapter extends BaseAdapter
  {
    /**
     * Each adapter gets its own image loader, so every new adapter the loaders create starts a new
     * one.
     */
    ImageLoader imageloader = new ImageLoader(_context, BackEnd.ImageType.USER);
    
    public PredictionAdapter(){}

    @Override
    public View getView(final int position, View v, ViewGroup parent) 
    {
      if(predictions != null)
      {
        final Prediction p = predictions.get(position);
        // Rows are recycled and only a null view is inflated. Everything below therefore sets each
        // field it styles, or a reused row would keep values from the previous person.
        if(v==null)
        {
          vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          v = vi.inflate(R.layout.row_friend_match, null);
        }
        
        TextView fullname = (TextView)v.findViewById(R.id.fullname);
        fullname.setText(p.account.fullName);
        
        // A null team clears the club text, so a recycled row does not show the previous person's
        // club.
        if(p.account.Team!=null)
        {
          TextView clubname = (TextView)v.findViewById(R.id.favclub);
          clubname.setText(p.account.Team.display_name);
        }
        else
        {
          TextView clubname = (TextView)v.findViewById(R.id.favclub);
          clubname.setText("");
        }
        
        LinearLayout wrapper = ((LinearLayout)v.findViewById(R.id.wrapper));
        
        //Add the Badges!
        LinearLayout bwrapper = ((LinearLayout)v.findViewById(R.id.badgewrapper));
        TextView mybadge = (TextView)v.findViewById(R.id.latestbadge);
        // A null or empty badge hides the whole badge area instead of showing a blank label.
        if(p.account.latest_badge != null && p.account.latest_badge.equals("") == false)
        {
          Log.i("PXR",p.account.latest_badge);
          bwrapper.setVisibility(View.VISIBLE);
          mybadge.setText(p.account.latest_badge);
        }
        else
        {                          
          bwrapper.setVisibility(View.GONE);
        }
        
        ImageView frame = (ImageView)v.findViewById(R.id.profileframe);
        ImageView scoreframe = (ImageView)v.findViewById(R.id.scoreframe);
        ImageView vipicon = (ImageView)v.findViewById(R.id.vipicon);
        
        TextView myScore = (TextView)v.findViewById(R.id.score);
        TextView myPosition = (TextView)v.findViewById(R.id.myscore);
        TextView fullname1 = (TextView)v.findViewById(R.id.fullname);
        TextView team = (TextView)v.findViewById(R.id.clubsemi);
        TextView myteam = (TextView)v.findViewById(R.id.favclub);
        TextView badge = (TextView)v.findViewById(R.id.badgesemi);
        
        //reset all values
        wrapper.setBackgroundResource(R.drawable.grad_middle);
        scoreframe.setImageResource(R.drawable.profile_points);
        vipicon.setVisibility(View.GONE);
        myScore.setTextColor(getResources().getColor(R.color.t_football_name));
        myPosition.setTextColor(getResources().getColor(R.color.t_football_name));
        fullname1.setTextColor(getResources().getColor(R.color.t_football_name));
        team.setTextColor(getResources().getColor(R.color.t_titlebar));
        myteam.setTextColor(getResources().getColor(R.color.t_titlebar));
        badge.setTextColor(getResources().getColor(R.color.t_titlebar));
        mybadge.setTextColor(getResources().getColor(R.color.t_titlebar));
        
        // Four styling cases come from is_me and is_vip. Every case sets the profile frame, which
        // the reset block above leaves alone, so a recycled row never keeps another row's frame.
        if(p.account.is_me && p.account.is_vip)
        {
          //set background
          wrapper.setBackgroundResource(R.drawable.grad_vip);
          
          //set points frame
          scoreframe.setImageResource(R.drawable.profile_points_vip);
          
          //set profile frame
          frame.setImageResource(R.drawable.profile_frame_you_vip);
          vipicon.setVisibility(View.VISIBLE);
          
          myScore.setTextColor(getResources().getColor(R.color.t_vipdark));
          myPosition.setTextColor(getResources().getColor(R.color.white));
          fullname1.setTextColor(getResources().getColor(R.color.t_vipdark));
          team.setTextColor(getResources().getColor(R.color.t_viplight));
          myteam.setTextColor(getResources().getColor(R.color.t_viplight));
          badge.setTextColor(getResources().getColor(R.color.t_viplight));
          mybadge.setTextColor(getResources().getColor(R.color.t_viplight));
        }
        else if(!p.account.is_me && p.account.is_vip)
        {
          //set background
          wrapper.setBackgroundDrawable(getResources().getDrawable(R.drawable.grad_vip));
          
          //set points frame
          scoreframe.setImageResource(R.drawable.profile_points_vip);
          
          //set profile frame
          frame.setImageResource(R.drawable.profile_frame_vip);
          vipicon.setVisibility(View.VISIBLE);
          
          myScore.setTextColor(getResources().getColor(R.color.t_vipdark));
          myPosition.setTextColor(getResources().getColor(R.color.t_vipdark));
          fullname1.setTextColor(getResources().getColor(R.color.t_vipdark));
          team.setTextColor(getResources().getColor(R.color.t_viplight));
          myteam.setTextColor(getResources().getColor(R.color.t_viplight));
          badge.setTextColor(getResources().getColor(R.color.t_viplight));
          mybadge.setTextColor(getResources().getColor(R.color.t_viplight));
        }
        else if(p.account.is_me && !p.account.is_vip)
        {
          frame.setImageResource(R.drawable.profile_you_frame);
          myPosition.setTextColor(getResources().getColor(R.color.white));
        }
        else
        {
          frame.setImageResource(R.drawable.profile_friend_frame);
        }
        
        // Padding is set again after the background, because setting a background drawable can
        // replace a view's padding with the drawable's own.
        wrapper.setPadding(7,7,7,7);
        myScore.setText(String.valueOf(p.totalPoints));
        // The rank comes from list order: position 0 shows 1, position 4 shows 5.
        myPosition.setText(String.format("%s", position+1));
        
        ImageView avatar = ((ImageView)v.findViewById(R.id.avatar));
        imageloader.DisplayImage(p.account.avatar, avatar,4,80);
      }
      
      return v;
    }

    @Override
    public int getCount() 
    {
      // Zero rows until a loader has set predictions, so no rows are requested before then.
      if(predictions == null)
        return 0;
      return predictions.size();
    }
    @Override
    public Prediction getItem(int position) 
    {
      return predictions.get(position);
    }
    @Override
    public long getItemId(int position) 
    {
      return position;
    }
  }
  
  /**
   * Only the result code decides. RESULT_OK closes this screen, and RESTARTACT starts a fresh
   * ActFriends and closes this one, so onCreate runs again and reloads. Any other result leaves
   * the screen as it is.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(resultCode == RESULT_OK)
      finish();
    
    if(resultCode == RESTARTACT)
    {
      Intent intent = new Intent(_context, ActFriends.class);
      startActivity(intent);     
      finish();
    }
  }
}
