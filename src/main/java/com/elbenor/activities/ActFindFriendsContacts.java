/*
 * Loads the device's contacts in the background and sends their phone numbers, as a JSON array, to
 * BackEnd.getFriendsByPhone. Contacts whose number matches an account become rows carrying that
 * account's identifier and friendship state. Every other contact is appended afterward as a plain
 * contact. ContactAdapter renders these rows: tapping an account row sends an invitation through
 * the backend, and tapping a plain contact opens the messaging app with a prefilled text. If no
 * rows result, the screen shows a toast and finishes.
 */
package com.elbenor.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import com.elbenor.helpers.LoadingDialog;
import com.elbenor.models.Friend;
import com.elbenor.models.SocialFriend;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ActFindFriendsContacts extends Activity{
	
	/**
	 * Set in onCreate and used by openPhoto and fillListviewWithContacts; getEmail and
	 * getPhoneNumber get their own resolver.
	 */
	ContentResolver cr;
	Context _context;
	/**
	 * Source of the list rows: matched contacts first, in backend order, then the unmatched rest
	 * in HashMap iteration order.
	 */
	List<SocialFriend> _totaallijst = new ArrayList<SocialFriend>();
	List<Friend> _friendlist = new ArrayList<Friend>();
	/**
	 * Keyed by phone number, so when two contacts share a number the later one replaces the
	 * earlier. Matched entries are removed, leaving only contacts without an account.
	 */
	Map<String,SocialFriend> _uitadresboek = new HashMap<String,SocialFriend>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_findtwitterfriends);
		// hide top bar
		View newTitleView = findViewById(R.id.titlebar);
		newTitleView.setVisibility(View.GONE);

		// set transparant
		this.getWindow().setFormat(PixelFormat.RGBA_8888);

		cr = getContentResolver(); 
		_context = this;

		new ContactLoader().execute();
	}

	/**
	 * Walks every email row of the contact and keeps the last one, returning "" if there are none.
	 */
	public String getEmail (int contactID) {

		String email = "";
		ContentResolver cr = getContentResolver();
		Cursor emailCur = cr.query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
				null,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
				new String[]{Integer.toString(contactID)}, 
				null);
		while (emailCur.moveToNext()) { 
			// This would allow you get several email addresses
			// if the email addresses were stored in an array
			email = emailCur.getString(
					emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		}
		emailCur.close();

		return email;
	}

	/**
	 * Like getEmail, this keeps the last number found, or returns "" if there is none.
	 */
	public String getPhoneNumber(long contactID) 
	{
		String phone = "";
		ContentResolver cr = getContentResolver();
		Cursor phoneCur = cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
				new String[]{Long.toString(contactID)}, 
				null);


		while (phoneCur.moveToNext()) 
		{ 
			phone = phoneCur.getString(
					phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

		}
		phoneCur.close();

		return phone;
	}

	/**
	 * Returns the decoded contact photo, or null when there is no cursor, no row, a null blob, or
	 * a decoding exception; the cursor is closed in every case.
	 */
	public Bitmap openPhoto(long contactId) 
	{
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		Cursor cursor = cr.query(photoUri, new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null); 
		if (cursor == null) 
		{
			return null;
		}
		try 
		{
			if (cursor.moveToFirst()) {
				byte[] data = cursor.getBlob(0);
				if (data != null) {
					InputStream is = new ByteArrayInputStream(data);
					return BitmapFactory.decodeStream(is);
				}
			}
		} 
		catch (Exception e) 
		{
			// no usable photo; fall through to null
		} 
		finally 
		{
			cursor.close();
		}
		return null;
	}


	private void fillListviewWithContacts()
	{
		String seperator = "";
		// Builds a JSON array of strings by hand. For example, the numbers 123 and 456 give
		// ["123","456"]; the separator is empty before the first element.
		StringBuilder s = new StringBuilder();
		s.append("[");
		
		boolean mShowInvisible = false;
		// With mShowInvisible false, the selection is IN_VISIBLE_GROUP = '1', so only contacts in
		// visible groups are read.
		String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP +" = '"+ (mShowInvisible ? "0" : "1") + "'";
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, selection, null, null );
		if (cur.getCount() > 0) { 
			while (cur.moveToNext()) { 
				// Only contacts that report at least one phone number are collected.
				if ( Integer.parseInt(cur.getString(cur.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0 ) { 
					SocialFriend f = new SocialFriend();
					f.id = Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID)));
					f.name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					// Runs one extra query per contact.
					f.phonenumber = getPhoneNumber(f.id);
					_uitadresboek.put(f.phonenumber,f);
					
					s.append(seperator);
					seperator = ",";
					s.append("\"");
					s.append(f.phonenumber);
					s.append("\"");
				} 
			} 
		} 
		s.append("]");
		
		cur.close();
		
		String json = s.toString();
		// With no numbers collected, the backend is not called, the list stays empty and
		// ContactLoader reports false.
		if (!json.equals("[]"))
		{
			_friendlist = BackEnd.getFriendsByPhone(_context, json);
			// On a backend error or a null list the merge is skipped, but every collected contact
			// is still added below as unmatched.
			if (!BackEnd.activeError && _friendlist != null)
			{
				for (Friend fr : _friendlist)
				{
					// Matches by exact string equality between the backend's phone value and the
					// number read from the contact.
					SocialFriend tw = _uitadresboek.get(fr.phone);
					if (tw != null)
					{
						SocialFriend friend = new SocialFriend();
						friend.id = tw.id;
						// A non-null fmID is what marks a row as an account holder in
						// ContactAdapter.
						friend.fmID = fr.identifier;
						friend.name = fr.fullName;
						friend.phonenumber = fr.phone;
						friend.isFriend = fr.is_friend;
						friend.isInvited = fr.is_invite_from_me;
							
						_totaallijst.add(friend);
						
						// Removed so that the loop below does not add this contact a second time.
						_uitadresboek.remove(fr.phone);
					}
				}
			}
				
			// laatste de rest invullen
			Iterator<?> it = _uitadresboek.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String,SocialFriend> pairs = (Map.Entry)it.next();
				_totaallijst.add(pairs.getValue());
			}
		}
	}
	
	class ContactAdapter extends BaseAdapter
	{
		public int getCount()
		{
			return _totaallijst.size();
		}

		public SocialFriend getItem(int position)
		{
			return _totaallijst.get(position);
		}

		public long getItemId(int position)
		{
			SocialFriend f = _totaallijst.get(position);
			// The row id is the contact id, not the position.
			return f.id;
		}

		// Make a View to hold each row.
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			SocialFriend f = _totaallijst.get(position);
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_add_friend_invite, null);
			}

			Button btn = (Button)v.findViewById(R.id.btnAddFriend);
			// A null fmID means the contact had no matching account, so the button offers an
			// invitation by text message.
			if (f.fmID != null)
			{
				btn.setVisibility(View.VISIBLE);
				
				if (f.isFriend)
				{
					btn.setText(getResources().getString(R.string.connected));
					btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_connected));
				}
				else if (f.isInvited)
				{
					btn.setText(getResources().getString(R.string.invited));
					btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_invite));
				}
				else
				{
					btn.setText(getResources().getString(R.string.addfriend));
					btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_addfriend_dark));
				}
			}
			else
			{
				btn.setText(getResources().getString(R.string.invite));
				btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_invite_dark));
			}

			TextView txtFullname = (TextView)v.findViewById(R.id.txtFullname);
			txtFullname.setText(f.name);

			// The photo is queried on every getView call, including for recycled rows.
			Bitmap bm = openPhoto(f.id);
			ImageView img = (ImageView)v.findViewById(R.id.avatar);
			if (bm != null)
			{
				img.setImageBitmap(bm);
			}
			else
			{
				Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.icon_no_user);
				img.setImageBitmap(b);
			}

			// The listener is replaced on every call, so a recycled row never keeps a previous
			// contact's action.
			btn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v)
				{
					SocialFriend contact = _totaallijst.get(position);
					if (contact.fmID != null)
					{
						new InviteFriendLoader().execute(contact.fmID);
					}
					else
					{
						// invite person by SMS
						String message = "I challenge you to play Football Meister! Download the free app and become The Meister! http://app.example/download";
						// The number is queried again by contact id at click time.
						String phoneNumber = getPhoneNumber(contact.id);
						// ACTION_VIEW with the mms-sms type and the address and sms_body extras
						// opens a messaging app with the recipient and text already filled in.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.putExtra("address", phoneNumber);
						intent.putExtra("sms_body", message);
						intent.setType("vnd.android-dir/mms-sms");
						startActivity(intent);
					}
				}
			});

			return v;
		}
	}


	class ContactLoader extends AsyncTask<Void, Void, Boolean>
	{
		private LoadingDialog  m_ProgressDialog = null;

		@Override
		protected void onPreExecute()
		{
			m_ProgressDialog = new LoadingDialog(_context, "Getting contacts...");
			m_ProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... param){

			fillListviewWithContacts();
			

			// An empty merged list is reported as failure.
			if (_totaallijst.size() == 0)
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
				ListView listContacts = (ListView) findViewById(R.id.listView1);
				ContactAdapter ca = new ContactAdapter();
				listContacts.setAdapter(ca);
			}
			else
			{
				// After showing the toast, the screen returns RESULT_OK to its caller and closes.
				if (_totaallijst.size() == 0)
				{
					m_ProgressDialog.setDismissMessage("Error!");
					Toast.makeText(_context, "You have no contacts in contactlist", Toast.LENGTH_LONG).show();
					Intent data = new Intent();
			        // The screen closes after showing the message.
			        ActFindFriendsContacts.this.setResult(RESULT_OK, data);
			        ActFindFriendsContacts.this.finish();
				}
			}

			// The dialog is dismissed in both outcomes.
			m_ProgressDialog.dismiss();
		}
	}

	class InviteFriendLoader extends AsyncTask<String, Void, Boolean>
	{
		private LoadingDialog  m_ProgressDialog = null;

		@Override
		protected void onPreExecute()
		{
			m_ProgressDialog = new LoadingDialog(_context, "Sending invitation...");
			m_ProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... param) {

			String elbeNorID = param[0];

			// An empty string means success; here the result is shown only as the dialog's dismiss
			// message, with no toast.
			String errorMsg = BackEnd.inviteFriend(_context, elbeNorID);
			if (errorMsg.equals(""))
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
			}
			else
			{
				m_ProgressDialog.setDismissMessage("Error!");
			}

			m_ProgressDialog.dismiss();
		}
	}

}
