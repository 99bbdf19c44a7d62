/*
 * Runs the personal-details screen for both sign-up and profile editing. onCreate picks the mode
 * by whether the cached profile has a league list, prefills fields from social-media extras or
 * from the cached profile, and wires focus, click and Enter-key listeners. Photo, country and
 * birthday choices come back through onActivityResult and the date dialog into shared fields
 * (mUri, avatar, countryCode, epochBday). In sign-up mode nextStep validates, fills registerData
 * and runs Register, which logs in and moves to the next screen. In edit mode saveProfile fills
 * userUpdateData and runs UpdateUser plus, for a long enough password, UpdatePassword, closing
 * when the later of them to finish succeeds.
 */
package com.elbenor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elbenor.GlobalCache;
import com.elbenor.R;
import com.elbenor.Utils;
import com.elbenor.helpers.BackEnd;
import com.elbenor.helpers.ImageLoader;
import com.elbenor.helpers.LoadingDialog;
import com.elbenor.helpers.StringHelper;
import com.elbenor.models.SocialFriend;
import com.google.gson.Gson;

import cytaro.util.cropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public class ActSignup2 extends Activity {

	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the birthday picker.
	 */
	static final int DATE_DIALOG_ID = 0;
	private Context _context;
	private EditText editFirstname;
	private EditText editLastname ;
	private EditText editEmail;
	private EditText editPassword;
	private EditText editPhone;
	private TextView genderText;
	private TextView countryText;
	private TextView mDateDisplay;
	/**
	 * Birthday parts in DatePicker form: mMonth is zero-based, so May is 4. Both updateDisplay and
	 * the date dialog read these three fields.
	 */
	private int mDay;
	private int mMonth;
	private int mYear;

	/**
	 * Timestamp of the shown birthday at midnight GMT, recomputed by every updateDisplay call and
	 * sent as the Birthday value; for a new user it starts at today's date.
	 */
	private long epochBday = 0;
	/**
	 * Stays null until a country is picked or matched from the profile. Both checks reject a null
	 * code, which also keeps Hashtable.put from throwing on a null value.
	 */
	private String countryCode = null;
	/**
	 * Local image path to upload, or in edit mode the profile's avatar value; Register and
	 * UpdateUser delete the file it names after a successful call.
	 */
	private String avatar = null;
	/**
	 * These tables live as long as the screen, so keys such as Phone or avatar put by an earlier
	 * attempt stay in them on a retry.
	 */
	private Hashtable<String,String> registerData = new Hashtable<String, String>();
	private Hashtable<String,String> userUpdateData = new Hashtable<String, String>();

	private SharedPreferences appSharedPrefs;
	/**
	 * Looked up from the same id as genderText, so both fields name one view.
	 */
	private TextView textGender;
	private SharedPreferences.Editor prefsEditor;
	private static final int CAMERA_RESULT = 1;
	private static final int APPLYTOFRAME = 2;
	private static final int SELECT_COUNTRY_ACT = 3;	
	private static final int GALLERY_ACT = 4;
	/**
	 * File that the camera writes, the crop edits and the APPLYTOFRAME result reads back; it is
	 * kept across recreation in onSaveInstanceState.
	 */
	private Uri mUri;
	private ImageLoader imageloader;
	/**
	 * Completion flags for UpdatePassword (task1) and UpdateUser (task2). Each is cleared when its
	 * task starts and set when it ends, whatever the result, so the later of the two to finish
	 * sees both set.
	 */
	private boolean task1;
	private boolean task2;
	private SocialFriend fromSocialMedia;
	private Spinner sp;
	private Spinner spCountries;
	/**
	 * True unless the cached profile has a league list; chooses between the sign-up flow (next
	 * button, nextStep) and the edit flow (done button, saveProfile).
	 */
	private boolean newUser;

	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_context = this;
		setContentView(R.layout.act_signup2);
		// On recreation mUri comes back, so a pending camera or crop result still finds its file.
		if (savedInstanceState != null) {
			mUri = savedInstanceState.getParcelable("mUri");
		}

		// Starts the analytics tracker; Register reports a /signup page view through
		// Utils.getTracker after success.
		Utils.getTracker(_context).start("UA-00000000-0", this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Sign-up from a social network passes its profile as JSON under socialfriend; without
			// that extra the field stays null and nothing is prefilled.
			fromSocialMedia = new Gson().fromJson(extras.getString("socialfriend"), SocialFriend.class);
		}

		appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(_context);

		findViewById(R.id.title).findViewById(R.id.titlebar).setVisibility(View.GONE);

		Window wnd = getWindow();
		wnd.setFormat(PixelFormat.RGBA_8888);

		newUser = true;
		// Any exception here, such as a null profile or a null league list, leaves newUser true,
		// so a missing cache means sign-up mode.
		try{
			GlobalCache.myProfile.Leagues.size();
			newUser = false;
		}
		catch(Exception e){
		}		

		if(newUser){
			Button next = (Button) findViewById(R.id.title).findViewById(R.id.appbar).findViewById(R.id.next);
			next.setVisibility(View.VISIBLE);

			next.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View v) {
					nextStep();			
				}
			});
		}
		
		ImageView phoneQuestion = (ImageView) findViewById(R.id.phonequestion);
		phoneQuestion.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.PhoneDialog(_context);
				
			}
		});

		// Every field in the Enter-key chain gets its own listener from keyHandler; the listener
		// branches on the view id.
		findViewById(R.id.firstname).setOnKeyListener(keyHandler());
		findViewById(R.id.lastname).setOnKeyListener(keyHandler());
		findViewById(R.id.email).setOnKeyListener(keyHandler());
		findViewById(R.id.password).setOnKeyListener(keyHandler());
		findViewById(R.id.country).setOnKeyListener(keyHandler());
		findViewById(R.id.phone).setOnKeyListener(keyHandler());

		editFirstname = (EditText)findViewById(R.id.firstname);
		editLastname = (EditText)findViewById(R.id.lastname);
		editEmail = (EditText)findViewById(R.id.email);
		editPassword = (EditText)findViewById(R.id.password);
		editPhone = (EditText)findViewById(R.id.phone);	
		textGender = (TextView) findViewById(R.id.gender);

		if(fromSocialMedia != null){
			editFirstname.setText(( fromSocialMedia.firstName != null ? fromSocialMedia.firstName : ""));
			editLastname.setText(( fromSocialMedia.lastName != null ? fromSocialMedia.lastName : ""));
			textGender.setText(( fromSocialMedia.gender != null ? Utils.Capitalize(fromSocialMedia.gender) : ""));
			// The fetched image is written to a local file through saveToInternalStorage, which
			// sets mUri and avatar so the picture is sent with the registration.
			Bitmap bm = BackEnd.getImageFromURL(fromSocialMedia.avatar);	
			saveToInternalStorage(bm);
			ImageView i = (ImageView) findViewById(R.id.userimage);		
			i.setImageBitmap(bm);		
		}

		mDateDisplay = (TextView) findViewById(R.id.birthday);
		mDateDisplay.setOnKeyListener(keyHandler());
		// Focus on the birthday field, for example by Enter from phone, opens the picker just as a
		// click does.
		mDateDisplay.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){				
					showDialog(DATE_DIALOG_ID);
				}
			}
		});		
		mDateDisplay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);	
			}
		});		
		// New users start at today's date, which also gives epochBday a value before any pick.
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);		
		updateDisplay();	

		genderText = (TextView) findViewById(R.id.gender);
		genderText.setOnKeyListener(keyHandler());
		// Focus, like a click, flips the value: Female becomes Male, Male becomes Female, and any
		// other text, including empty, becomes Male.
		genderText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){				

					if(genderText.getText().equals("Female")){
						genderText.setText("Male");
					}
					else if(genderText.getText().equals("Male")){
						genderText.setText("Female");
					}
					else{
						genderText.setText("Male");
					}	
				}	
			}
		});		
		genderText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(genderText.getText().equals("Female")){
					genderText.setText("Male");
				}
				else if(genderText.getText().equals("Male")){
					genderText.setText("Female");
				}
				else{
					genderText.setText("Male");
				}					
			}
		});

		ArrayAdapter<CharSequence> gender_adapter = ArrayAdapter.createFromResource(this, R.array.gender, android.R.layout.simple_spinner_item);
		gender_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		sp = (Spinner) findViewById(R.id.genderSpinner);
		sp.setPrompt(getResources().getString(R.string.choosegender));
		sp.setAdapter(gender_adapter);

		// Names are capitalized through Utils.Capitalize when the field loses focus.
		editFirstname.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					editFirstname.setText(Utils.Capitalize(EditTextToString(editFirstname)));
				}
			}
		});	
		editLastname.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					editLastname.setText(Utils.Capitalize(EditTextToString(editLastname)));
				}
			}
		});

		countryText = (TextView) findViewById(R.id.country);
		countryText.setOnKeyListener(keyHandler());
		// Gaining focus opens ActSelectSignupCountry, whose result is handled under
		// SELECT_COUNTRY_ACT in onActivityResult.
		countryText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){				
					Intent intent = new Intent(_context, ActSelectSignupCountry.class);
					startActivityForResult(intent, SELECT_COUNTRY_ACT);
				}	
			}
		});	
		countryText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(_context, ActSelectSignupCountry.class);
				startActivityForResult(intent, SELECT_COUNTRY_ACT);
			}
		});

		// R.array.countries and R.array.countrycodes are read by index together here, in onCreate
		// and in countrySelectionHandler, so the two arrays must keep the same order and length.
		ArrayAdapter<CharSequence> country_adapter = ArrayAdapter.createFromResource(this, R.array.countries, android.R.layout.simple_spinner_item);
		country_adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

		spCountries = (Spinner) findViewById(R.id.countrySpinner);
		spCountries.setPrompt(getResources().getString(R.string.choosecountry));
		spCountries.setAdapter(country_adapter);

		findViewById(R.id.photoframe).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder photoDialogBuilder = new AlertDialog.Builder(_context);
				final String[] photoOptions={"Gallery", "Camera"};

				// Item 0 opens the gallery and item 1 the camera; both routes end in the crop and
				// the APPLYTOFRAME result.
				photoDialogBuilder.setTitle("Add photo using...").setItems(photoOptions,

						new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int item) {

						switch(item){
						case 0:
							doOpenGallery();
							break;
						case 1:
							doTakePhotoAction();
							break;
						}
					}
				}).setCancelable(true);
				AlertDialog photoDialog = photoDialogBuilder.create();
				photoDialog.show();				

			}
		});		

		if(!newUser){
			findViewById(R.id.stepindicator).setVisibility(View.GONE);
			Button done = (Button) findViewById(R.id.title).findViewById(R.id.appbar).findViewById(R.id.done);
			done.setVisibility(View.VISIBLE);

			done.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View v) {
					saveProfile();			
				}
			});		

			editFirstname.setText(GlobalCache.myProfile.firstName);
			editLastname.setText(GlobalCache.myProfile.lastName);
			editEmail.setText(GlobalCache.myProfile.email);
			// The email field is locked in edit mode, yet saveProfile still sends its text as
			// Email.
			editEmail.setEnabled(false);
			editPhone.setText(GlobalCache.myProfile.phone);

			String[] countryCodes = getResources().getStringArray(R.array.countrycodes);
			int countryIndex = 0;

			// Scans every code, so a duplicate resolves to the last match. With no match
			// countryIndex stays 0, the first country name is shown and countryCode stays null, so
			// checkUpdateData refuses the save until a country is picked.
			for(int i = 0; i < countryCodes.length; i++){
				if(countryCodes[i].equals(GlobalCache.myProfile.country)){
					countryIndex = i;
					countryCode = countryCodes[i];
				}
			}

			String countryName = Utils.Capitalize(getResources().getStringArray(R.array.countries)[countryIndex]);	
			countryText.setText(countryName);
			String day;
			String month;
			String year;

			// The stored birthday is year-month-day and the picker month is zero-based, so
			// "1990-05-17" gives mYear 1990, mMonth 4, mDay 17; updateDisplay shows "17-5-1990" and
			// sets epochBday, so a save keeps the birthday.
			String[] bDay = GlobalCache.myProfile.birthday.split("-");
			day = bDay[2];
			month = bDay[1];
			year = bDay[0];

			mYear = Integer.parseInt(bDay[0]);
			mMonth = Integer.parseInt(bDay[1]) - 1;
			mDay = Integer.parseInt(bDay[2]);		
			updateDisplay();

			// Shown with its first letter upper-cased, for example "female" becomes "Female",
			// matching the values the gender toggle compares against.
			textGender.setText(GlobalCache.myProfile.gender.substring(0, 1).toUpperCase() + GlobalCache.myProfile.gender.substring(1));
			imageloader = new ImageLoader(_context, BackEnd.ImageType.USER);
			// Edit mode shows the stored avatar through ImageLoader and keeps its value in avatar,
			// so saveProfile sends it even when no new photo is chosen.
			imageloader.DisplayImage(GlobalCache.myProfile.avatar, (ImageView)findViewById(R.id.userimage), 4);
			avatar = GlobalCache.myProfile.avatar;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera and the crop write to mUri; it outlives this screen while they are open.
		outState.putParcelable("mUri", mUri);
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG named pic_ plus the current milliseconds. The file
	 * goes in an ElbeNor folder on external storage when that is mounted, otherwise in the cache
	 * folder, and mUri points at it.
	 */
	private void saveToInternalStorage(Bitmap bitmapImage){
		FileOutputStream fos = null;
		String filename = "pic_" + String.valueOf(System.currentTimeMillis())+".jpg";	
		File basedir;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			basedir = new File(Environment.getExternalStorageDirectory(), "ElbeNor");	
		}
		else {
			basedir = _context.getCacheDir();
		}

		if (!basedir.exists()) {
			basedir.mkdirs();
		}

		File f = new File(basedir, filename);
		mUri = Uri.fromFile(f);

		try {
			fos = new FileOutputStream(mUri.getPath());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// A null bitmap or a stream that failed to open raises a NullPointerException here, which
		// is ignored, and avatar stays unset.
		try{
			bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			avatar = mUri.getPath();
		}
		catch(NullPointerException e){

		}
		catch(IOException e){
			e.printStackTrace();
		}
	}

	private void doOpenGallery(){
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, GALLERY_ACT);		
	}

	/**
	 * Chooses a file the same way as saveToInternalStorage and passes it as EXTRA_OUTPUT, so the
	 * camera writes the full image to mUri. With no camera app the exception is logged and nothing
	 * opens.
	 */
	private void doTakePhotoAction() {
		final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

		String filename = "pic_" + String.valueOf(System.currentTimeMillis())+".jpg";	
		File basedir;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			basedir = new File(Environment.getExternalStorageDirectory(), "ElbeNor");	
		}
		else {
			basedir = _context.getCacheDir();
		}

		if (!basedir.exists()) {
			basedir.mkdirs();
		}

		File f = new File(basedir, filename);
		mUri = Uri.fromFile(f);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);

		try {            
			intent.putExtra("return-data", true);           
			startActivityForResult(intent, CAMERA_RESULT);           
		} catch (ActivityNotFoundException e) {           
			e.printStackTrace();           
		}       
	}

	@Override       
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
		// Cancelled or failed results are ignored, so the earlier avatar and country values stay.
		if (resultCode == RESULT_OK) {    

			if(requestCode == CAMERA_RESULT){    	   
				// CropImage gets the path plus aspectX and aspectY of 1, which gives a square
				// crop, and reports back under APPLYTOFRAME.
				Intent intent = new Intent(this, CropImage.class);        	   
				intent.putExtra("image-path", mUri.getPath());		   	   
				intent.putExtra("scale", true);
				intent.putExtra("aspectX", 1);		   	   
				intent.putExtra("aspectY", 1);		   	   
				startActivityForResult(intent, APPLYTOFRAME);		            
			}

			if(requestCode == APPLYTOFRAME){		            		   
				ImageView i = (ImageView) findViewById(R.id.userimage);

				// Reads the cropped file back from mUri, which the crop edited in place, and makes
				// it the avatar to upload.
				Bitmap bm = BitmapFactory.decodeFile(mUri.getPath());	
				i.setImageBitmap(bm);

				avatar = mUri.getPath();		    	
			}

			if(requestCode == SELECT_COUNTRY_ACT){	    	  
				// The country screen returns both the code that is sent and the name that is
				// shown.
				countryCode = data.getExtras().getString("countryCode");
				countryText.setText(data.getExtras().getString("countryName"));
			}	 

			if(requestCode == GALLERY_ACT && resultCode == RESULT_OK){

				Uri selectedImage = data.getData(); 
				// Resolves the picked content Uri to a file path through the MediaStore DATA
				// column of the first row.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null); 
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]); 
				String filepath = cursor.getString(columnIndex);
				cursor.close(); 	

				// The crop writes over the file it is given and a sent avatar's file is deleted, so
				// both work on a copy that mUri points at; the gallery's own file stays.
				File copy = new File(_context.getCacheDir(), "pic_" + String.valueOf(System.currentTimeMillis())+".jpg");
				try {
					Files.copy(new File(filepath).toPath(), copy.toPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
				mUri = Uri.fromFile(copy);

				Intent intent = new Intent(this, CropImage.class);        	   
				intent.putExtra("image-path", mUri.getPath());		   	   
				intent.putExtra("scale", true);
				intent.putExtra("aspectX", 1);		   	   
				intent.putExtra("aspectY", 1);		   	   
				startActivityForResult(intent, APPLYTOFRAME);	 

			}
		}	
	}   

	/**
	 * Enter moves focus down the form: first name, last name, email, password, country, phone,
	 * birthday, gender. As focus arrives, the focus listeners open the country screen, open the
	 * date picker or flip the gender.
	 */
	private OnKeyListener keyHandler() {

		return new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {	
				boolean consumed = false;

				if (keyCode == KeyEvent.KEYCODE_ENTER) { //registration page keyboard hop   	
					// Only the key release moves focus, so one press hops one field.
					if (event.getAction() == KeyEvent.ACTION_UP){
						if(v.getId() == R.id.firstname){
							findViewById(R.id.lastname).requestFocus();
						}
						if(v.getId() == R.id.lastname){
							findViewById(R.id.email).requestFocus();
						}	
						if(v.getId() == R.id.email){
							findViewById(R.id.password).requestFocus();
						}
						if(v.getId() == R.id.password){
							findViewById(R.id.country).requestFocus();
						}
						if(v.getId() == R.id.country){
							findViewById(R.id.phone).requestFocus();
						}
						if(v.getId() == R.id.phone){
							findViewById(R.id.birthday).requestFocus();
						}
						if(v.getId() == R.id.birthday){
							findViewById(R.id.gender).requestFocus();
						}	
						// Enter on gender submits: a save in edit mode, else nextStep.
						if(v.getId() == R.id.gender){
							if(newUser)nextStep();
							else saveProfile();
						}
					}
					// Both the press and the release of Enter are consumed, so the view's own
					// Enter handling never runs.
					consumed = true;
				}

				return consumed;
			}
		};
	}

	/**
	 * Edit-mode check: returns 1 when first name, last name and country are set, else 0; email,
	 * password and gender are not required.
	 */
	private int checkUpdateData(){
		int ret = 1; //success

		if(EditTextToString(editFirstname).equals("")) ret = 0;
		if(EditTextToString(editLastname).equals("")) ret = 0;		
		if(countryCode == null) ret = 0;

		return ret;
	}

	/**
	 * Sign-up check: returns 1 only when first name, last name, email, password, gender and
	 * country are all set, else 0.
	 */
	private int checkRegisterData(){
		int ret = 1; //success

		if(EditTextToString(editFirstname).equals("")) ret = 0;
		if(EditTextToString(editLastname).equals("")) ret = 0;
		if(EditTextToString(editEmail).equals("")) ret = 0;
		if(EditTextToString(editPassword).equals("")) ret = 0;
		if(TextViewToString(genderText).equals("")) ret = 0;
		if(countryCode == null) ret = 0;
		return ret;
	}

	private String EditTextToString(EditText input){
		return input.getText().toString();
	}

	private String TextViewToString(TextView input){
		return input.getText().toString();
	}

	/**
	 * Builds userUpdateData from the form, updates the cached profile at once, then starts the
	 * server tasks. On a failed check it only shows the fieldcheck toast.
	 */
	private void saveProfile(){

		int res = checkUpdateData();

		if(res == 1){

			userUpdateData.put("Firstname", EditTextToString(editFirstname));
			userUpdateData.put("Lastname", EditTextToString(editLastname));
			userUpdateData.put("Country", countryCode);
			if(!EditTextToString(editPhone).equals(""))userUpdateData.put("Phone", EditTextToString(editPhone));
			userUpdateData.put("Gender",  TextViewToString(textGender));
			userUpdateData.put("Birthday", String.format("%s",epochBday));						
			if(avatar != null)userUpdateData.put("avatar", avatar);	
			// Password and Email are always put, even when empty; UpdatePassword reads the same
			// table.
			userUpdateData.put("Password", EditTextToString(editPassword));
			userUpdateData.put("Email", EditTextToString(editEmail));
			GlobalCache.myProfile.firstName = EditTextToString(editFirstname);
			GlobalCache.myProfile.lastName = EditTextToString(editLastname);
			GlobalCache.myProfile.country = countryCode;
			GlobalCache.myProfile.gender = TextViewToString(textGender);
			String day;
			String month;
			String year;

			// The display holds day-month-year, so the reversed join stores year-month-day:
			// "17-5-1990" becomes "1990-5-17", the format onCreate parses on the next edit.
			String[] bDay = mDateDisplay.getText().toString().split("-");
			day = bDay[2];
			month = bDay[1];
			year = bDay[0];
			GlobalCache.myProfile.birthday = day +"-"+ month +"-"+ year;
			GlobalCache.myProfile.email = EditTextToString(editEmail);

			// A password is sent only when it has five or more characters. For "abcd" (length 4)
			// task1 is set at once, so UpdateUser alone decides when the screen closes.
			if(EditTextToString(editPassword).length() > 4){
				new UpdatePassword().execute();
			}
			else{
				task1 = true;
			}

			// If UpdatePassword was started, it has already run onPreExecute and cleared task1,
			// since execute calls onPreExecute on the spot.
			new UpdateUser().execute();	

		}
		else if(res == 0){
			Toast.makeText(_context, getResources().getString(R.string.fieldcheck), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Validates the sign-up fields, fills registerData and starts Register. On a failed check it
	 * only shows the fieldcheck toast.
	 */
	private void nextStep(){

		int res = checkRegisterData();

		if(res == 1){
			registerData.put("Firstname", EditTextToString(editFirstname));
			registerData.put("Lastname", EditTextToString(editLastname));
			registerData.put("Email", EditTextToString(editEmail));
			registerData.put("Password", EditTextToString(editPassword));
			registerData.put("Country", countryCode);
			// Birthday goes out as epochBday in decimal, taken from the last updateDisplay call.
			registerData.put("Birthday", String.format("%s",epochBday));						
			registerData.put("Gender",  TextViewToString(textGender));
			if(!EditTextToString(editPhone).equals(""))registerData.put("Phone", EditTextToString(editPhone));
			if(avatar != null)registerData.put("avatar", avatar);

			new Register().execute();	

		}
		else if(res == 0){
			Toast.makeText(_context, getResources().getString(R.string.fieldcheck), Toast.LENGTH_LONG).show();
		}

	}

	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener =
			new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			// Builds the chosen date as day-month-year with a one-based month. For example, 17 May
			// 1990 arrives as monthOfYear 4 and becomes "17-5-1990", which is parsed at midnight
			// GMT.
			StringBuilder selecteDateString = new StringBuilder();
			selecteDateString.append(dayOfMonth).append("-").append(monthOfYear + 1).append("-").append(year);

			SimpleDateFormat selectedDF = (SimpleDateFormat)SimpleDateFormat.getInstance();
			selectedDF.applyPattern("dd-MM-yyyy");
			selectedDF.setTimeZone(TimeZone.getTimeZone("GMT")); 
			Date selectedD = new Date();
			try{
				selectedD = selectedDF.parse(selecteDateString.toString());
			}
			catch(ParseException e){
			}
			long selectedEpoch = Utils.Timestamp(selectedD);

			Log.i("PXR", "SelectedEPOCH => " + selectedEpoch);

			StringBuilder selecteDateString1 = new StringBuilder();
			selecteDateString1.append(mDay).append("-").append(mMonth).append("-").append(mYear);

			SimpleDateFormat selectedDF1 = (SimpleDateFormat)SimpleDateFormat.getInstance();
			selectedDF1.applyPattern("dd-MM-yyyy");
			selectedDF1.setTimeZone(TimeZone.getTimeZone("GMT")); 
			Date selectedD1 = new Date();
			try{
				selectedD1 = selectedDF1.parse(selecteDateString1.toString());
			}
			catch(ParseException e){
			}
			long currentEpoch = Utils.Timestamp(new Date());
			Log.i("PXR", "CurrentEPOCH => " + currentEpoch);

			// Only dates before now replace mDay, mMonth and mYear; a later date shows a toast and
			// keeps the old values. updateDisplay runs either way.
			if(selectedEpoch < currentEpoch){
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
			}
			else{
				Toast.makeText(_context, "Please selected a valid date!", Toast.LENGTH_LONG).show();
			}

			updateDisplay();
		}
	};

	// updates the date we display in the TextView
	private void updateDisplay() {
		StringBuilder date = new StringBuilder();
		// The picker month is zero-based, so mMonth 4 shows as 5, as in "17-5-1990"; the
		// dd-MM-yyyy pattern still parses single digits.
		date.append(mDay).append("-").append(mMonth + 1).append("-").append(mYear);
		Log.i("PXR", date.toString());
		mDateDisplay.setText(date.toString());

		SimpleDateFormat df = (SimpleDateFormat)SimpleDateFormat.getInstance();
		df.applyPattern("dd-MM-yyyy");
		df.setTimeZone(TimeZone.getTimeZone("GMT")); 
		Date d = new Date();
		// If parsing fails, d keeps the current time and epochBday becomes now.
		try{
			d = df.parse(date.toString());
		}
		catch(ParseException e){
		}

		epochBday = Utils.Timestamp(d);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			// showDialog builds this dialog once per id and reuses it afterwards, so its start
			// date comes from the fields at the first call.
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			break;

		}
		return dialog;
	}

	/**
	 * Registers with registerData in the background, then logs in with the same email and password
	 * and stores the token. On success it opens ActSignup3 and closes this screen.
	 */
	class Register extends AsyncTask<Void, Void, Boolean> {

		private LoadingDialog m_ProgressDialog = null;

		@Override
		protected void onPreExecute() {

			m_ProgressDialog = new LoadingDialog(_context, "Registering..."); 
			m_ProgressDialog.show();

		}


		@Override
		protected Boolean doInBackground(Void... param) {		

			StringHelper result = BackEnd.registerUser(_context, registerData);

			// A set BackEnd.activeError or a null result counts as failure and skips the login,
			// the stored values and the file deletion.
			if(BackEnd.activeError){
				return false;
			}
			else if(result == null){
				return false;
			}
			else{ //all fine, continue with login		
				// The returned token is kept in BackEnd and stored under userTOKEN, with the first
				// name under userFIRSTNAME.
				StringHelper ret = BackEnd.getToken(_context, registerData.get("Email"), registerData.get("Password"));
				BackEnd.setToken(ret.token);

				prefsEditor = appSharedPrefs.edit();
				prefsEditor.putString("userTOKEN", ret.token);
				prefsEditor.putString("userFIRSTNAME", ret.firstname);
				prefsEditor.commit();

				String file = avatar;

				// The local avatar file is deleted once registration and login are done; with no
				// avatar nothing is touched.
				if(file != null){
					File f = new File(file);
					f.delete();
				}
			}	
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {	

			// On failure the dialog closes with Failed! and the form stays filled for another try.
			if(result){
				m_ProgressDialog.setDismissMessage("Success!");
				Utils.getTracker(_context).trackPageView("/signup");
				Intent nextIntent = new Intent(_context, ActSignup3.class);		
				startActivity(nextIntent);
				finish();
			}
			else{
				m_ProgressDialog.setDismissMessage("Failed!");   
			}

			m_ProgressDialog.dismiss(); 
		}
	}

	/**
	 * Sends userUpdateData to the password call; a non-null result is a new token that replaces
	 * the stored one.
	 */
	class UpdatePassword extends AsyncTask<Void, Void, Boolean> {

		private LoadingDialog m_ProgressDialog = null;

		@Override
		protected void onPreExecute() {

			m_ProgressDialog = new LoadingDialog(_context, "Saving...");
			m_ProgressDialog.show();
			task1 = false;

		}

		@Override
		protected Boolean doInBackground(Void... param) {		

			String result = BackEnd.updatePassword(_context, userUpdateData);

			if(result == null){
				return false;
			}
			else{

				BackEnd.setToken(result);

				prefsEditor = appSharedPrefs.edit();
				prefsEditor.putString("userTOKEN", result);			
				prefsEditor.commit();			
			}	
			return true;

		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Set before the check so that UpdateUser, if it ends later, sees this task as ended.
			// The screen closes here only if this result succeeded and UpdateUser has already
			// ended.
			task1 = true;

			if(result){
				m_ProgressDialog.setDismissMessage("Success!");
				if(task2)finish();
			}
			else{
				m_ProgressDialog.setDismissMessage("Failed!");   
			}

			m_ProgressDialog.dismiss(); 

		}
	}

	/**
	 * Sends userUpdateData as the profile update. On success the new first name goes to
	 * userFIRSTNAME and the avatar file is deleted.
	 */
	class UpdateUser extends AsyncTask<Void, Void, Boolean> {

		private LoadingDialog m_ProgressDialog = null;

		@Override
		protected void onPreExecute() {

			m_ProgressDialog = new LoadingDialog(_context, "Saving...");
			m_ProgressDialog.show();
			task2 = false;

		}


		@Override
		protected Boolean doInBackground(Void... param) {		

			String result = BackEnd.updateUser(_context, userUpdateData);

			if(BackEnd.activeError){
				return false;
			}
			else if(result == null){
				return false;
			}
			else{

				prefsEditor = appSharedPrefs.edit();
				prefsEditor.putString("userFIRSTNAME", userUpdateData.get("Firstname"));
				prefsEditor.commit();				

				// With avatar null, new File(null) throws a NullPointerException, which the catch
				// logs; deleting a path with no file behind it just returns false.
				try {
					String file = avatar;
					File f = new File(file);
					f.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Mirrors UpdatePassword: marks this task ended, then closes the screen only on
			// success and only if task1 is also set.
			task2 = true;

			if(result){
				m_ProgressDialog.setDismissMessage("Success!");
				if(task1)finish();
			}
			else{
				m_ProgressDialog.setDismissMessage("Failed!");   
			}

			m_ProgressDialog.dismiss(); 
		}
	}

	/**
	 * Maps a spinner position to the code at the same index of R.array.countrycodes and shows the
	 * chosen name.
	 */
	public class countrySelectionHandler implements OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {		
			String[] code = _context.getResources().getStringArray(R.array.countrycodes);
			countryCode = code[pos];
			countryText.setText(parent.getItemAtPosition(pos).toString());			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {			
		}	
	}

	/**
	 * Copies the chosen spinner label into the gender field; with nothing selected it uses the
	 * first item.
	 */
	public class genderSelectionHandler implements OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {					
			genderText.setText(parent.getItemAtPosition(pos).toString());				
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			genderText.setText(parent.getItemAtPosition(0).toString());
		}	
	}

}
