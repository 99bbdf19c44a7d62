/*
 * Shows which of the user's Facebook friends are also known to the app's backend and lets the user
 * invite them. onCreate builds a FacebookConnector and starts ContactLoader only if the
 * connector's session is valid; otherwise the activity finishes at once with RESULT_OK.
 * ContactLoader runs fillFriendsList off the UI thread, which merges the Facebook friend map with
 * the backend's answer into _totaallijst, and then binds FriendsAdapter to that list. Tapping a
 * row's button starts InviteFriendLoader for that friend. The three collection fields at the top
 * are shared by the loader, the adapter and the click handlers.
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
import com.elbenor.facebook.FacebookConnector;
import com.elbenor.helpers.BackEnd;
import com.elbenor.helpers.ImageLoader;
import com.elbenor.helpers.LoadingDialog;
import com.elbenor.models.Friend;
import com.elbenor.models.SocialFriend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActFindFriendsFacebook extends Activity {

    /**
     * Rows shown by FriendsAdapter, filled by fillFriendsList; nothing clears it, so each fill
     * appends to what is already there.
     */
    List<SocialFriend> _totaallijst = new ArrayList<SocialFriend>();
    List<Friend> _friendlist = new ArrayList<Friend>();
    /**
     * Facebook friends keyed by the name compared against Friend.facebookname; matched entries are
     * removed during the merge, so afterwards only the unmatched ones remain.
     */
    Map<String, SocialFriend> _uitadresboek = new HashMap<String, SocialFriend>();

    private static final String FACEBOOK_PERMISSION = "publish_stream";
    private Context _context;

    private FacebookConnector facebookConnector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The connector must exist before getFriends() runs, because getFriends() asks it whether
        // the Facebook session is valid.
        facebookConnector = new FacebookConnector("YOUR_FACEBOOK_APP_ID", this, getApplicationContext(), new String[]{FACEBOOK_PERMISSION});
        // Shares its layout with ActFindFriendsTwitter; only the titlebar, listView1 and the row
        // views are used here.
        setContentView(R.layout.act_findtwitterfriends);
        _context = this;
        findViewById(R.id.titlebar).setVisibility(View.GONE);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getFriends();

    }


    /**
     * Without a valid session nothing is loaded: the caller gets an empty RESULT_OK intent, the
     * same result as a normal close, and the activity finishes.
     */
    public void getFriends() {
            if (facebookConnector.getFacebook().isSessionValid()) {
                new ContactLoader().execute();
            } else {
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();

            }
    }

    private void fillFriendsList() {
        // The map is fetched first and jsonFriends is read only afterwards, so the backend lookup
        // uses what the connector holds once getFriends() has returned.
        _uitadresboek = facebookConnector.getFriends();
        _friendlist = BackEnd.getFriendsByFacebook(_context, facebookConnector.jsonFriends);
        // A null backend reply adds no rows, which ContactLoader then reports as having no
        // friends.
        if (_friendlist != null) {
            for (Friend fr :  _friendlist) {
                // Only backend friends whose facebookname is a key in the Facebook map are listed;
                // Facebook friends with no backend match are never shown on this screen.
                SocialFriend tw = _uitadresboek.get(fr.facebookname);
                if (tw != null) {
                    // Each row merges both sources: the Facebook id and avatar come from the map
                    // entry, and the app identifier, name, phone and invite/friend flags come from
                    // the backend record.
                    SocialFriend friend = new SocialFriend();
                    friend.id = tw.id;
                    friend.fmID = fr.identifier;
                    friend.name = fr.fullName;
                    friend.phonenumber = fr.phone;
                    friend.avatar = tw.avatar;
                    friend.knownfacebookfriend = true;
                    friend.isInvited = fr.is_invite_from_me;
                    friend.isFriend = fr.is_friend;
                    _totaallijst.add(friend);
                    // Removing the key makes a later backend record with the same facebookname
                    // find no match, so each Facebook friend appears at most once. For example,
                    // records [ann, bob, ann] against map keys {ann, bob} yield two rows.
                    _uitadresboek.remove(fr.facebookname);
                }
            }
        }

    }

    /**
     * Shows a loading dialog, merges the friend lists in the background, then either shows the
     * list or closes the activity.
     */
    class ContactLoader extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog m_ProgressDialog;

        protected void onPreExecute() {
            m_ProgressDialog = new LoadingDialog(_context, "Getting contacts...");
            m_ProgressDialog.show();
        }

        protected Boolean doInBackground(Void... param) {

            // fillFriendsList calls the connector and BackEnd, so it runs here, off the UI thread;
            // the result is true only when at least one friend was matched.
            fillFriendsList();
            if (_totaallijst.size() == 0)
                return false;
            else
                return true;
        }


        protected void onPostExecute(Boolean result) {


            // Runs on the UI thread. On an empty list the activity finishes with RESULT_OK, the
            // same result as the no-session path in getFriends().
            if (result) {
                ListView listFriends = (ListView) findViewById(R.id.listView1);
                FriendsAdapter ta = new FriendsAdapter();
                listFriends.setAdapter(ta);

            }
            else
            {
                m_ProgressDialog.setDismissMessage("Error!");
                Toast
                        .makeText(_context, "You have no friends in facebook which use foorballmeister",Toast.LENGTH_LONG)
                        .show();
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            }
            // The dialog is dismissed on both paths; on the failure path this follows finish(),
            // which only schedules the close.
            m_ProgressDialog.dismiss();


        }

    }

    /**
     * Reads the shared _totaallijst on every call, so the list must not change size while bound;
     * item ids are plain positions.
     */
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
            SocialFriend t = _totaallijst.get(position);
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (v == null) {
                // Rows are inflated without a parent; a recycled convertView is reused as is, and
                // every view in it is set again below.
                v = vi.inflate(R.layout.row_add_friend_invite, null);
            }

            Button btn = (Button) v.findViewById(R.id.btnAddFriend);
            // Button state follows a fixed priority: already a friend beats already invited, which
            // beats the plain invite button; rows with no app identifier hide the button.
            if (t.fmID != null) {
                btn.setVisibility(View.VISIBLE);
                if (t.isFriend) {
                    btn.setText(getResources().getString(R.string.connected));
                    btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_connected));
                } else if (t.isInvited) {
                    btn.setText(getResources().getString(R.string.invited));
                    btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_invite));
                } else {
                    btn.setText(getResources().getString(R.string.invite));
                    btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_invite_dark));
                }
            }
            else {
                btn.setVisibility(View.GONE);
            }


            TextView txtName = (TextView) v.findViewById(R.id.txtFullname);
            txtName.setText(t.name);

            ImageView imgAvatar = (ImageView) v.findViewById(R.id.avatar);
            imageloader.DisplayImage(t.avatar, imgAvatar, 4);


            // A new listener is set on every bind, so a recycled row never keeps the previous
            // friend's handler.
            btn.setOnClickListener(new View.OnClickListener() {

                // The friend is captured when the listener is created, that is, at bind time for
                // this position.
                SocialFriend friend = _totaallijst.get(position);

                public void onClick(View v) {
                    // Only an app user who is neither connected nor already invited can be
                    // invited. isInvited is set before the backend answers and InviteFriendLoader
                    // never resets it, so further taps on this row do nothing, whatever the
                    // outcome.
                    if (friend.fmID != null && !friend.isFriend && !friend.isInvited) {
                        Button btn = (Button) v;
                        new InviteFriendLoader().execute(friend.fmID);
                        friend.isInvited = true;
                        btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_invite));
                        btn.setText(getResources().getString(R.string.invited));
                    }
                }
            });

            return v;
        }
    }

    /**
     * Sends one invite for the id passed to execute() while a dialog is shown; only the dialog's
     * closing message reflects the outcome.
     */
    class InviteFriendLoader extends AsyncTask<String, Void, Boolean> {

        private LoadingDialog m_ProgressDialog = null;
        protected void onPreExecute() {
            m_ProgressDialog = new LoadingDialog(_context, "Inviting...friend");
            m_ProgressDialog.show();
        }

        protected Boolean doInBackground(String... param) {
            String elbeNorID = param[0];
            String result  = BackEnd.inviteFriend(_context, elbeNorID);

            // Any non-empty reply from inviteFriend counts as failure, and its text is not shown
            // to the user.
            if (result.equals(""))
                return true;
            else
                return false;
        }

        protected void onPostExecute(Boolean result) {
           if (result)
            {
                m_ProgressDialog.setDismissMessage("Succes!");
            }
            else
            {
                m_ProgressDialog.setDismissMessage("Error!");
            }

            m_ProgressDialog.dismiss();

        }

    }
}
