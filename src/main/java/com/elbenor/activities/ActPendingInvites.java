/*
 * Lists pending invites from GlobalCache.pendingInvites, each row with accept and decline buttons.
 * A tap starts an AnswerLoader that calls BackEnd off the UI thread; when BackEnd.activeError
 * stays clear, deleteInviteFromList removes the invite, writes the list back to the cache and
 * drops the cached profile leaderboard. Answering the last invite finishes the screen with
 * RESTARTACT, and the Done button simply finishes it.
 */
package com.elbenor.activities;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.elbenor.GlobalCache;
import com.elbenor.R;
import com.elbenor.helpers.BackEnd;
import com.elbenor.helpers.ImageLoader;
import com.elbenor.helpers.LoadingDialog;
import com.elbenor.models.Invite;

import java.util.List;

public class ActPendingInvites extends ListActivity {
	private List<Invite> invites;
	private Activity _context;
	private static final int RESTARTACT = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_context = this;
		// Holds the same list object as the cache, so removing an invite here changes the cached
		// list too.
		invites = GlobalCache.pendingInvites;

		setContentView(R.layout.act_pendinginvites);
		findViewById(R.id.titlebar).setVisibility(View.GONE);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		Button done = (Button)findViewById(R.id.appbar).findViewById(R.id.done);
		done.setVisibility(View.VISIBLE);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		InviteAdapter adapter = new InviteAdapter();
		setListAdapter(adapter);
	}
	
	class InviteAdapter extends BaseAdapter {

		ImageLoader imageloader = new ImageLoader(_context, BackEnd.ImageType.USER);
		public InviteAdapter() {
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Final so the two button listeners below capture this row's invite.
			final Invite invite = invites.get(position);
						
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
				v = vi.inflate(R.layout.row_pendinginvite, null);
			}
			
			String name = invite.Recipient.fullName;
			((TextView) v.findViewById(R.id.txtFullname)).setText(name);

			// Listeners are reattached on every bind, so a recycled row answers the invite it now
			// shows.
			v.findViewById(R.id.inviteaccept).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new AnswerLoader(invite, true).execute();
				}
			});
			v.findViewById(R.id.invitedecline).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new AnswerLoader(invite, false).execute();
				}
			});
			return v;
		}
		
		/**
		 * Runs on the UI thread from onPostExecute, only after a successful answer.
		 */
		private void deleteInviteFromList(Invite i) {
			invites.remove(i);
			GlobalCache.pendingInvites = invites;
			// Clears the cached profile leaderboard after every successful answer.
			GlobalCache.profileLeaderboard = null;
			if (GlobalCache.pendingInvites.size() == 0) {
				// When no invites are left the screen closes with RESTARTACT, which lets a caller
				// that handles it relaunch itself; otherwise the list just redraws.
				setResult(RESTARTACT);
				finish();
			} else {
				InviteAdapter adapter = (InviteAdapter) getListAdapter();
				adapter.notifyDataSetChanged();
			}
		}

		/**
		 * Sends the answer off the UI thread; the invite leaves the list only when the backend took it.
		 */
		class AnswerLoader extends AsyncTask<Void, Void, Boolean> {
			private LoadingDialog m_ProgressDialog = null;
			private Invite invite;
			private boolean accept;

			AnswerLoader(Invite invite, boolean accept) {
				this.invite = invite;
				this.accept = accept;
			}

			@Override
			protected void onPreExecute() {
				m_ProgressDialog = new LoadingDialog(_context, "Loading...");
				m_ProgressDialog.show();
			}

			@Override
			protected Boolean doInBackground(Void... param) {
				// The BackEnd calls' return values are not used; success is judged only by the
				// BackEnd.activeError flag.
				if (accept)
					BackEnd.acceptInvite(_context, invite.Recipient.identifier);
				else
					BackEnd.denyInvite(_context, invite.Recipient.identifier);
				return !BackEnd.activeError;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result)
					deleteInviteFromList(invite);
				// Dismissed after any list change, whether or not the answer went through.
				m_ProgressDialog.dismiss();
			}
		}
		
		@Override
		public int getCount() {
			return invites.size();
		}

		@Override
		public Invite getItem(int position) {
			return invites.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row id is the position, so ids shift as invites are removed.
			return position;
		}
	}
}
