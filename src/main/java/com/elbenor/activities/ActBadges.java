/*
 * Shows the user's badges in a grid. onCreate hides the title bar, highlights the profile tab and
 * starts BadgesLoader, which fetches the badges behind a loading dialog and attaches BadgeAdapter
 * on success. Earned badges load their image from a URL; the others show a locked drawable.
 */
package com.elbenor.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbenor.R;
import com.elbenor.helpers.BackEnd;
import com.elbenor.helpers.ImageLoader;
import com.elbenor.helpers.LoadingDialog;
import com.elbenor.helpers.Menu;
import com.elbenor.models.Badge;

import java.util.ArrayList;
import java.util.List;

public class ActBadges extends Activity {
	private static final int RESTARTACT = 200;
	Context _context;
	/**
	 * Starts empty. BadgesLoader replaces it from the worker thread, with null when the fetch
	 * fails, and in that case no adapter is attached.
	 */
	List<Badge> badges = new ArrayList<Badge>();
	String token;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_badges);
		this.getWindow().setFormat(PixelFormat.RGBX_8888);
		_context = this;
		findViewById(R.id.titlebar).setVisibility(View.GONE);
		Menu.initialize(this, Menu.Pressed.PROFILE);
		new BadgesLoader().execute();
	}

	@Override
	public void onBackPressed() {
		setResult(RESTARTACT);
		finish();
	}

	public class BadgeAdapter extends BaseAdapter {
		ImageLoader il = new ImageLoader(_context, null);

		@Override
		public int getCount() {
			return badges.size();
		}

		@Override
		public Badge getItem(int position) {
			return badges.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The badge's own id serves as the item id, unlike positions.
			return badges.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Badge b = badges.get(position);
			View v;
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.row_badge, null);
			}else{
				v = convertView;
			}
			((TextView) v.findViewById(R.id.text)).setText(b.title);
			// Only earned badges fetch a remote image; the others use the bundled locked drawable,
			// so the grid shows both kinds side by side.
			if (b.earned_by_me) {
				ImageView i = ((ImageView) v.findViewById(R.id.image));
				il.DisplayImage(b.url, i, 0, 150);
			} else {
				((ImageView) v.findViewById(R.id.image))
						.setImageResource(R.drawable.badge_locked);
			}
			return v;
		}
	}

	class BadgesLoader extends AsyncTask<Void, Void, Boolean> {
		private LoadingDialog m_ProgressDialog = null;

		@Override
		protected void onPreExecute() {
			m_ProgressDialog = new LoadingDialog(_context);
			m_ProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			badges = BackEnd.getBadges(_context);
			if (badges == null)
				return false;
			return true;
		}

		/**
		 * The dialog is dismissed on both outcomes; on failure the grid simply stays empty.
		 */
		protected void onPostExecute(Boolean result) {
			if (result) {
				GridView badgeGrid = (GridView) findViewById(R.id.gridbadges);
				badgeGrid.setAdapter(new BadgeAdapter());
			}
			m_ProgressDialog.dismiss();
		}
	}
}
