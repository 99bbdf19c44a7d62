/*
 * Shows the list of leagues, each with a small competition image, and opens ActFixturesDetails for
 * the league that is tapped. LeagueLoader fetches the list once and stores it in
 * GlobalCache.allLeagues, so later visits bind LeagueAdapter straight from the cache without a
 * backend call. onActivityResult ties this screen's lifetime to the screens it starts: an OK
 * result to the details request closes this activity too, and result code RESTARTACT recreates it.
 */
package com.elbenor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbenor.GlobalCache;
import com.elbenor.R;
import com.elbenor.Utils;
import com.elbenor.helpers.BackEnd;
import com.elbenor.helpers.ImageLoader;
import com.elbenor.helpers.LoadingDialog;
import com.elbenor.helpers.Menu;
import com.elbenor.models.League;

import java.util.ArrayList;
import java.util.List;

public class ActFixtures extends Activity {

    /**
     * Request code for ActFixturesDetails; a RESULT_OK answer to it closes this activity as well.
     */
    private final static int CLOSEME=1;
    /**
     * Result code that a started activity can return to make this screen restart itself; it is
     * honoured for any request code.
     */
    private static final int RESTARTACT = 200;
    List<League> leagues = new ArrayList<League>();
    String token;
    Context _context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_fixtures);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        _context = this;
        TextView titleView = (TextView) findViewById(R.id.titlebar).findViewById(R.id.act_title);
        titleView.setText(getResources()
                .getString(R.string.leagues1));
        Menu.initialize((Activity) _context, Menu.Pressed.FIXTURES);


       // A cached list is used as is and never refreshed here; LeagueLoader runs only when nothing
       // has been cached yet.
       if (GlobalCache.allLeagues !=null)
       {
           leagues = GlobalCache.allLeagues;
           ListView listLeagues = (ListView) findViewById(R.id.listView1);
           LeagueAdapter ta = new LeagueAdapter();
           listLeagues.setAdapter(ta);
       }
       else
           new LeagueLoader().execute();

        // The page view is tracked on every creation, whether the leagues came from the cache or
        // from the loader.
        Utils.getTracker(_context).trackPageView("/fixtures");

    }

    class LeagueLoader extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog m_ProgressDialog = null;

        protected void onPreExecute() {

            m_ProgressDialog = new LoadingDialog(_context);
            m_ProgressDialog.show();

        }


        protected Boolean doInBackground(Void... param) {


            leagues = BackEnd.getLeagues(_context);


            // The backend error flag is checked before the null test, so even a non-null list is
            // rejected while BackEnd.activeError is set.
            if (BackEnd.activeError)
                return false;

            if (leagues == null)
                return false;
            else
                return true;
        }

        protected void onPostExecute(Boolean result) {

            if (result) {

                // Only the first successful load fills the cache; a list that is already cached is
                // kept.
                if (GlobalCache.allLeagues ==  null)
                    GlobalCache.allLeagues = leagues;


                ListView listLeagues = (ListView) findViewById(R.id.listView1);
                LeagueAdapter ta = new LeagueAdapter();
                listLeagues.setAdapter(ta);

            }
            else
                m_ProgressDialog.setDismissMessage("Error!");

            // On failure the list is left without an adapter, and only the dialog's closing
            // message reports the error.
            m_ProgressDialog.dismiss();


        }

    }

    class LeagueAdapter extends BaseAdapter{

        LayoutInflater inflator = null;
        ImageLoader imageloader = new ImageLoader(_context, BackEnd.ImageType.COMPETITION);

        public LeagueAdapter(){
        }



        public int getCount() {
            return leagues.size();
        }
        public League getItem(int position) {
            return leagues.get(position);
        }
        public long getItemId(int position) {
            // Item ids are league ids rather than positions.
            return leagues.get(position).id;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            League t = leagues.get(position);
            ViewHolder holder;


            // Each row is inflated once and its child views are cached in a ViewHolder tag, so
            // recycled rows skip findViewById.
            if (v == null) {
                holder = new ViewHolder();

                inflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflator.inflate(R.layout.row_league, null);

                holder.text = (TextView) v.findViewById(R.id.text);
                holder.image = (ImageView) v.findViewById(R.id.image);

                v.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)v.getTag();
            }


            String imageURL = BackEnd.getInfostradaUrl(t.id, BackEnd.ImageType.COMPETITION, BackEnd.ImageSize.SMALL);
            holder.text.setText(t.name);
            // The URL is stored on the ImageView before loading starts, so the view carries the
            // league currently bound to this row.
            holder.image.setTag(imageURL);

            imageloader.DisplayImage(imageURL, holder.image,0,40);
            // Copied into a local so the listener keeps this row's league id; it must stay
            // effectively final to be captured by the anonymous class.
            int l_id = t.id;

            v.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent i = new Intent(_context, ActFixturesDetails.class);
                    i.putExtra("leagueid", l_id);
                    startActivityForResult(i, CLOSEME);
                }
            });


            return v;
        }

            class ViewHolder
            {
                public ImageView image;
                public TextView text;
            }


    }
    // Listens for results
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {

        // The two checks are independent, but RESULT_OK is -1, so they can never both match. An OK
        // result from the details screen closes this screen as well, so both leave together.
        if (requestCode == CLOSEME && resultCode == RESULT_OK)
        {
            finish();
        }
        // Result code 200 from any started activity replaces this screen with a fresh ActFixtures,
        // which binds straight from GlobalCache if a list is cached.
        if (resultCode == RESTARTACT) {
            startActivity(new Intent(_context,ActFixtures.class));
           finish();
        }




    }
}
