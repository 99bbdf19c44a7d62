/*
 * Lists the user's Twitter friends, marks which of them the app's backend knows, and lets the user
 * invite backend users or send a direct message to the rest. onCreate creates a TwitterHelper and
 * starts ContactLoader only when the helper holds an access token; otherwise it shows a toast and
 * finishes with RESULT_OK. ContactLoader runs AttachFriendsToList in the background to build
 * _totaallijst, with matched backend users first and the remaining Twitter friends after them, and
 * then binds FriendsAdapter to it. Each row's button either starts InviteFriendLoader or sends a
 * Twitter direct message, depending on whether the row has an app identifier.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbenor.R;
import com.elbenor.helpers.BackEnd;
import com.elbenor.helpers.ImageLoader;
import com.elbenor.helpers.LoadingDialog;
import com.elbenor.helpers.TwitterHelper;
import com.elbenor.models.Friend;
import com.elbenor.models.SocialFriend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import twitter4j.TwitterException;

public class ActFindFriendsTwitter extends Activity {

    List<SocialFriend> _totaallijst = new ArrayList<SocialFriend>();
    List<Friend> _friendlist = new ArrayList<Friend>();
    /**
     * Twitter friends keyed by twittername; matched entries are removed during the merge, and the
     * entries left afterwards are appended unchanged.
     */
    Map<String, SocialFriend> _uitadresboek = new HashMap<String, SocialFriend>();
    String token;
    /**
     * Set to true by InviteFriendLoader after a successful invite.
     */
    Boolean blnInvited;
    private Context _context;

    private TwitterHelper _twitterHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_findtwitterfriends);
        _context = this;
        findViewById(R.id.titlebar).setVisibility(View.GONE);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        _twitterHelper = new TwitterHelper(this, "YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        // Without a stored access token no Twitter call is made: the user gets a toast and the
        // caller gets an empty RESULT_OK intent.
        if (_twitterHelper.hasAccessToken()) {
            new ContactLoader().execute();
        } else {
            Toast
                    .makeText(_context, "Twitter not authorized", Toast.LENGTH_LONG)
                    .show();
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            finish();
        }


    }


    private void AttachFriendsToList() {
        // A TwitterException from getFriends() skips the rest of the merge and is caught here, so
        // _totaallijst keeps what it held and ContactLoader reports an empty list.
        try {

            _uitadresboek = _twitterHelper.getFriends();

            // jsonFriends is read only after getFriends() has returned, so the backend lookup uses
            // what the helper holds once the map is fetched.
            _friendlist = BackEnd.getFriendsByTwitter(_context, _twitterHelper.jsonFriends);

            // Only the Twitter map is null-checked; a null map skips both the merge and the
            // append, leaving the list as it was.
            if (_uitadresboek != null) {
                for (Friend fr : _friendlist) {
                    SocialFriend tw = _uitadresboek.get(fr.twittername);
                    if (tw != null) {
                        // Matched rows combine the Twitter id with the backend's identifier, name,
                        // phone, avatar and flags; unlike the Facebook screen, the avatar comes
                        // from the backend record.
                        SocialFriend friend = new SocialFriend();
                        friend.id = tw.id;
                        friend.fmID = fr.identifier;
                        friend.name = fr.fullName;
                        friend.phonenumber = fr.phone;
                        friend.avatar = fr.avatar;
                        friend.isInvited = fr.is_invite_from_me;
                        friend.isFriend = fr.is_friend;
                        _totaallijst.add(friend);
                        // Removing the key keeps a duplicate backend record from adding the same
                        // Twitter friend twice, and keeps matched friends out of the append loop
                        // below.
                        _uitadresboek.remove(fr.twittername);
                    }
                }

                // Every unmatched Twitter friend is appended as its original map entry, after all
                // matched rows and in HashMap order, which is unspecified. For example, map keys
                // {a, b, c} with backend names [a, c] give [merged a, merged c, b].
                Iterator it = _uitadresboek.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, SocialFriend> pairs = (Map.Entry) it.next();
                    _totaallijst.add(pairs.getValue());
                }
            }
        } catch (TwitterException e) {
        }

    }

    class ContactLoader extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog m_ProgressDialog = null;

        protected void onPreExecute() {
            m_ProgressDialog = new LoadingDialog(_context, "Getting contacts...");
            m_ProgressDialog.show();
        }

        /**
         * Runs the merge off the UI thread and reports whether any row, matched or not, was
         * produced.
         */
        protected Boolean doInBackground(Void... param) {

            AttachFriendsToList();
            if (_totaallijst.size() == 0)
                return false;
            else
                return true;
        }


        protected void onPostExecute(Boolean result) {


            // On an empty list the activity finishes with RESULT_OK and the dialog is dismissed
            // afterwards; unlike the Facebook screen, no error dismiss message is set.
            if (result) {
                ListView listFriends = (ListView) findViewById(R.id.listView1);
                FriendsAdapter ta = new FriendsAdapter();
                listFriends.setAdapter(ta);

            } else {
                Toast
                        .makeText(_context, "You have no twitter friends", Toast.LENGTH_LONG)
                        .show();
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            }
            m_ProgressDialog.dismiss();


        }

    }

    class FriendsAdapter extends BaseAdapter {
        LayoutInflater inflator = null;
        ImageLoader imageloader = new ImageLoader(_context, BackEnd.ImageType.USER);

        public FriendsAdapter() {

        }

        public int getCount() {
            return _totaallijst.size();
        }

        public SocialFriend getItem(int position) {
            return _totaallijst.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final SocialFriend t = _totaallijst.get(position);
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (v == null) {
                v = vi.inflate(R.layout.row_add_friend_invite, null);
            }

            // The button stays visible on every row. App users get the connected, invited or
            // add-friend state in that priority; Twitter-only rows get the invite style, and the
            // click handler turns that into a direct message.
            Button btn = (Button) v.findViewById(R.id.btnAddFriend);
            if (t.fmID != null) {
                btn.setVisibility(View.VISIBLE);
                if (t.isFriend) {
                    btn.setText(getResources().getString(R.string.connected));
                    btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_connected));
                } else if (t.isInvited) {
                    btn.setText(getResources().getString(R.string.invited));
                    btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_invite));
                } else {
                    btn.setText(getResources().getString(R.string.addfriend));
                    btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_addfriend_dark));
                }
            } else {
                btn.setText(getResources().getString(R.string.invite));
                btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_invite_dark));
            }


            TextView txtName = (TextView) v.findViewById(R.id.txtFullname);
            txtName.setText(t.name);

            ImageView imgAvatar = (ImageView) v.findViewById(R.id.avatar);
            imageloader.DisplayImage(t.avatar, imgAvatar, 4);

            // Finds the same R.id.btnAddFriend view as btn above.
            Button btnAddFriends = (Button) v.findViewById(R.id.btnAddFriend);
            btnAddFriends.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // The friend is read from the list by position when the click happens, not
                    // captured at bind time.
                    SocialFriend friend = _totaallijst.get(position);
                    // The invite path is only for an app user who is neither a friend nor already
                    // invited. The flag is set before the backend answers, so later taps on this
                    // row match neither branch and do nothing.
                    if (friend.fmID != null && !friend.isFriend && !friend.isInvited) {
                        Button btn = (Button) v;
                        new InviteFriendLoader().execute(friend.fmID);
                        friend.isInvited = true;
                        btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_invite));
                        btn.setText(getResources().getString(R.string.invited));
                    } else if (friend.fmID == null) {
                        try {
                            _twitterHelper.sendDirectMessage(friend.id, getResources().getString(R.string.direct_msg_twitter));
                            Toast
                                    .makeText(_context, "Direct message send", Toast.LENGTH_LONG)
                                    .show();
                        } catch (TwitterException e) {
                            // A failure still shows the sent toast when the exception message
                            // contains "Whoops!" after its first character; any other failure
                            // shows nothing.
                            if (e.getMessage().toString().indexOf("Whoops!") > 0)
                                Toast
                                        .makeText(_context, "Direct message send", Toast.LENGTH_LONG)
                                        .show();

                        }

                    }
                }
            });
            return v;
        }
    }

    /**
     * Sends the same backend invite as the Facebook screen; its dialog reuses the contacts loading
     * text.
     */
    class InviteFriendLoader extends AsyncTask<String, Void, Boolean> {

        private LoadingDialog m_ProgressDialog = null;

        protected void onPreExecute() {
            m_ProgressDialog = new LoadingDialog(_context, "Getting contacts...");
            m_ProgressDialog.show();
        }

        protected Boolean doInBackground(String... param) {
            String elbeNorID = param[0];
            String result = BackEnd.inviteFriend(_context, elbeNorID);

            if (result.equals(""))
                return true;
            else
                return false;
        }

        protected void onPostExecute(Boolean result) {
            if (result) {
                // Records a successful invite in the activity-wide blnInvited field.
                blnInvited = true;
                m_ProgressDialog.setDismissMessage("Succes!");
            } else {
                m_ProgressDialog.setDismissMessage("Error!");
            }

            m_ProgressDialog.dismiss();

        }

    }
}
