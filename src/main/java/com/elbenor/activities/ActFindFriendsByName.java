/*
 * Lets the user type a full name and, when Enter is released in that field, searches for matching
 * people with BackEnd.getFriendsByName on a background thread. A successful search replaces the
 * friends list and binds a new FriendsAdapter to the list view. Each row shows the person's name
 * and avatar, plus a button whose label says whether they are already connected, are the current
 * user, or can be added. Tapping an add button starts InviteFriendLoader, which sends the
 * invitation and reports the outcome in a toast. Both tasks show a LoadingDialog in onPreExecute
 * and dismiss it in onPostExecute.
 */
package com.elbenor.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbenor.R;
import com.elbenor.helpers.BackEnd;
import com.elbenor.helpers.ImageLoader;
import com.elbenor.helpers.LoadingDialog;
import com.elbenor.models.Friend;

import java.util.ArrayList;
import java.util.List;

public class ActFindFriendsByName extends Activity {

	EditText txtFullName;
	/**
	 * Set to this in onCreate and used by the tasks and the adapter for dialogs, the image loader
	 * and BackEnd calls.
	 */
	Context _context;
	
		/**
		 * Read by FriendsAdapter on every getCount and getView call, and replaced as a whole by
		 * FriendLoader after each successful search.
		 */
		List<Friend> friends = new ArrayList<Friend>();
	
		@Override
	    public void onCreate(Bundle savedInstanceState) {
	         super.onCreate(savedInstanceState);
	         
	        setContentView(R.layout.act_findfriendbyname);
	        // hide top bar
	        View newTitleView = findViewById(R.id.titlebar);
	        newTitleView.setVisibility(View.GONE);
	        
	        //set transparant
	        this.getWindow().setFormat(PixelFormat.RGBA_8888);
	        
	        EditText txtFullName = (EditText) findViewById(R.id.txtFullname);
	        txtFullName.setOnKeyListener(keyHandler());
	        
	        // Assigned after the listener is attached, but key events are delivered only after
	        // onCreate returns, so the listener always sees it set.
	        _context = this;
	    }
		
		private void hideKeybord()
		{
			InputMethodManager inputManager = (InputMethodManager) _context.getSystemService(_context.INPUT_METHOD_SERVICE); 
		    // Hides the soft keyboard using the window token of whichever view currently has
		    // focus.
		    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		private View.OnKeyListener keyHandler()
		{
			return new View.OnKeyListener() {
				
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean res = false;
					
					// Enter is consumed on both key down and key up, so the field never gets a
					// line break; the search runs only on ACTION_UP, so one press starts one
					// search.
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							if (v.getId() == R.id.txtFullname)
							{
								hideKeybord();
							}
					        // The view's current text becomes param[0] of the search task.
					        new FriendLoader().execute(((EditText) v).getText().toString());
						}
						res = true;
					}
					
					return res;
				}
			};
		}
	
	    /**
	     * Runs the name search off the UI thread; friends is replaced in onPostExecute, and only
	     * when the search succeeds.
	     */
	    class FriendLoader extends AsyncTask<String, Void, Boolean>
	    {
	        private LoadingDialog  m_ProgressDialog = null;
	        /**
	         * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that
	         * order, so the result is visible on the UI thread.
	         */
	        private List<Friend> loaded;

	        @Override
	    	protected void onPreExecute()
	    	{
	    		m_ProgressDialog = new LoadingDialog(_context);
	    	    m_ProgressDialog.show();
	    	}

	        @Override
	        protected Boolean doInBackground(String... param) {
	        
		        String strName = param[0];
	    		
	    		loaded = BackEnd.getFriendsByName(_context, strName);
	        	// A null result means the search failed. An empty list counts as success and shows
	        	// an empty list.
	        	if (loaded == null)
	        	{
	        		return false;
	        	}
	        	else
	        	{
	        		return true;
	        	}
	        }
	        
	        @Override
	    	protected void onPostExecute(Boolean result)
	    	{
	    		if (result)
	    		{
	    			// A new adapter is bound on each success, so the list shows only the latest
	    			// search.
	    			friends = loaded;
	    			ListView listFriends = (ListView) findViewById(R.id.listView1);
	    			FriendsAdapter ta = new FriendsAdapter();
	    			listFriends.setAdapter(ta);
	    		}
	    		
	    		// Dismissed in both outcomes; after a failure the previous list stays on screen.
	    		m_ProgressDialog.dismiss();
	    	}
	    }
	    
	    class FriendsAdapter extends BaseAdapter
	    {
	    	LayoutInflater inflator = null;
	    	/**
	    	 * One loader per adapter, so every successful search creates a new one.
	    	 */
	    	ImageLoader imageloader = new ImageLoader(_context, BackEnd.ImageType.USER);
	    	
	    	public int getCount()
	    	{
	    		return friends.size();
	    	}

	    	public Friend getItem(int position)
	    	{
	    		return friends.get(position);
	    	}

	    	public long getItemId(int position)
	    	{
	    		return position;
	    	}


	    	public View getView(final int position, View convertView, ViewGroup parent)
	    	{

	    	        View v = convertView;
	    	        Friend f = friends.get(position);
	    	        // Recycled rows keep their old state, so the button text, background and
	    	        // listener are reset below in every branch.
	    	        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	        if (v == null)
	    	        {
	    	            v = vi.inflate(R.layout.row_add_friend_invite, null);
	    	        }
	    	        
	    	        Button btn = (Button)v.findViewById(R.id.btnAddFriend);
	    	        // If both flags are set, is_friend wins and the row shows "connected".
	    	        if (f.is_friend)
	    	        {
	    	        	btn.setText(getResources().getString(R.string.connected));
	    	        	btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_connected));
	    	        }
	    	        else if (f.is_me)
	    	        {
	    	        	btn.setText(getResources().getString(R.string.you));
	    	        	btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_you));
	    	        }
	    	        else
	    	        {
	    	        	btn.setText(getResources().getString(R.string.addfriend));
	    	        	btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_addfriend_dark));
	    	        }

	    	        TextView txtName = (TextView)v.findViewById(R.id.txtFullname);
	    	        txtName.setText(f.fullName);

	    	        ImageView imgAvatar = (ImageView)v.findViewById(R.id.avatar);
	    	        imageloader.DisplayImage(f.avatar, imgAvatar, 4);
	    	        
	    	        // Only rows that can still be added get a click listener. Otherwise the
	    	        // listener is cleared, so a recycled row that had one cannot send an invite.
	    	        if (!f.is_friend && !f.is_me)
	    	        {
	    	        	Button btnAddFriends = (Button) v.findViewById(R.id.btnAddFriend);
		    	        if (btnAddFriends != null)
		    	        {
		    	        	btnAddFriends.setOnClickListener(new View.OnClickListener() {
			    	        	
		    	        		public void onClick(View v)
		    	                {
		    	        			// The person is looked up again at click time from the current
		    	        			// list, using the captured position.
		    	        			Friend f = friends.get(position);
		    	        			new InviteFriendLoader().execute(f.identifier);
		    	                }
		    		        });
		    	        }
	    	        }
	    	        else
	    	        {
	    	        	btn.setOnClickListener(null);
	    	        }

	    	        return v;
	    	}
	    }
	    
	    
	    class InviteFriendLoader extends AsyncTask<String, Void, Boolean>
	    {
	        private LoadingDialog  m_ProgressDialog = null;
	        /**
	         * Holds the backend's error text; an empty string means the invitation succeeded.
	         */
	        private String errorMessage = "";

	        @Override
	    	protected void onPreExecute()
	    	{
	            m_ProgressDialog = new LoadingDialog(_context, "Sending invitation...");
	    	    m_ProgressDialog.show();
	    	}

	        @Override
	        protected Boolean doInBackground(String... param) {
	        
		        String elbeNorID = param[0];
		        
		        // BackEnd.inviteFriend returns error text, and "" signals success.
		        errorMessage = BackEnd.inviteFriend(_context, elbeNorID);
		        if (errorMessage.equals(""))
		        {
		        	return true;
		        }
		        else
		        {
		        	return false;
		        }
	        }
	        
	        @Override
	    	protected void onPostExecute(Boolean result)
	    	{
	    		if (result)
	    		{
	    			m_ProgressDialog.setDismissMessage("Succes!");
	    			Toast.makeText(_context, getResources().getString(R.string.invitesuccess), Toast.LENGTH_LONG).show();
	    			
	    		}
	    		else
	    		{
	    			// On failure the backend's own error text is used both as the dialog's dismiss
	    			// message and in the toast.
	    			m_ProgressDialog.setDismissMessage(errorMessage);
	    			Toast.makeText(_context, errorMessage, Toast.LENGTH_SHORT).show();
	    		}
	    		
	    		m_ProgressDialog.dismiss();
	    	}
	    }
	    
}
