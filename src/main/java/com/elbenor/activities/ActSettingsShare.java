/*
 * Mirrors four boolean share preferences from the private "elbenor" store onto four checkboxes and
 * writes them back when the user changes them. Both paths, tapping a row or flipping its checkbox,
 * commit the new value and then call refreshHandler, which rereads all four keys into the Boolean
 * fields and pushes them onto the checkboxes. Row taps toggle from those cached fields, so
 * refreshHandler must load the fields before any tap arrives, as it does at the end of onCreate.
 */
package com.elbenor.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbenor.R;
import com.elbenor.helpers.Menu;

/**
 * Screen with four share toggles, each stored as a boolean in the "elbenor" preferences.
 * Tapping the row or its checkbox writes the same key.
 */
public class ActSettingsShare extends Activity
{	
	private SharedPreferences appSharedPrefs;
	private Editor prefsEditor;
	
	/**
	 * Cached copies of the stored values, null until refreshHandler first runs; the row-tap
	 * handler negates them, so a null here would fail on unboxing.
	 */
	private Boolean SettingsSharePreMatchFavTeam;	
	private Boolean SettingsSharePreMatchAny;
	
	private Boolean SettingsShareOnTwitter;
	private Boolean SettingsShareOnFacebook;
	
	  	    	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
							
		appSharedPrefs = getSharedPreferences("elbenor", MODE_PRIVATE);				
		setContentView(R.layout.act_settings_share);
		
		// The title text sits two layouts deep: the included title view, then its titlebar, then
		// the act_title TextView.
		View v = this.findViewById(R.id.title);		
		v = v.findViewById(R.id.titlebar);		
		TextView t = (TextView) v.findViewById(R.id.act_title);		
		t.setText("Share Settings");				
		
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		
		Menu.initialize(this, Menu.Pressed.PROFILE);
		
	
		LinearLayout l1 = (LinearLayout)findViewById(R.id.settings_share_pre_match_fav_team);
		l1.setOnClickListener(selectionHandler());
		
		LinearLayout l2 = (LinearLayout)findViewById(R.id.settings_share_pre_match_any);
		l2.setOnClickListener(selectionHandler());
		
		LinearLayout l3 = (LinearLayout)findViewById(R.id.settings_share_pre_on_twitter);
		l3.setOnClickListener(selectionHandler());
		
		LinearLayout l4 = (LinearLayout)findViewById(R.id.settings_share_pre_on_facebook);
		l4.setOnClickListener(selectionHandler());
				
		CheckBox cb1 = (CheckBox)findViewById(R.id.settings_share_pre_match_fav_team_checkbox);
		// Fires on user taps and also when refreshHandler calls setChecked with a different value.
		// In that second case it writes back the same value and refreshes again, and the second
		// refresh changes no checkbox, so no further callback fires.
		cb1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {                        
            	prefsEditor = appSharedPrefs.edit();   
            	prefsEditor.putBoolean("SettingsSharePreMatchFavTeam", isChecked);
            	prefsEditor.commit();
        		refreshHandler();
            	}
        });
		
		CheckBox cb2 = (CheckBox)findViewById(R.id.settings_share_pre_match_any_checkbox);
		cb2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {                        
            	prefsEditor = appSharedPrefs.edit();   
            	prefsEditor.putBoolean("SettingsSharePreMatchAny", isChecked);
            	prefsEditor.commit();
        		refreshHandler();
            	}
        });
		
		CheckBox cb3 = (CheckBox)findViewById(R.id.settings_share_pre_on_twitter_checkbox);
		cb3.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {                        
            	prefsEditor = appSharedPrefs.edit();   
            	prefsEditor.putBoolean("SettingsShareOnTwitter", isChecked);
            	prefsEditor.commit();
        		refreshHandler();
            	}
        });
		
		CheckBox cb4 = (CheckBox)findViewById(R.id.settings_share_pre_on_facebook_checkbox);
		cb4.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {                        
            	prefsEditor = appSharedPrefs.edit();   
            	prefsEditor.putBoolean("SettingsShareOnFacebook", isChecked);
            	prefsEditor.commit();
        		refreshHandler();
            	}
        });		
		
		// Runs after all listeners are attached, so any checkbox whose layout state differs from
		// the stored value fires its listener here and writes back the value just read.
		refreshHandler();
	}	
	
	/**
	 * Defaults apply when a key was never written: the favorite-team toggle starts on and the
	 * other three start off. Reading from the store rather than from the checkboxes keeps the
	 * fields and the UI tied to what was last committed.
	 */
	private void refreshHandler()
	{
		SettingsSharePreMatchFavTeam = appSharedPrefs.getBoolean("SettingsSharePreMatchFavTeam", true);
		SettingsSharePreMatchAny = appSharedPrefs.getBoolean("SettingsSharePreMatchAny", false);		
		SettingsShareOnTwitter = appSharedPrefs.getBoolean("SettingsShareOnTwitter", false);
		SettingsShareOnFacebook = appSharedPrefs.getBoolean("SettingsShareOnFacebook", false);		
		
		((CheckBox)findViewById(R.id.settings_share_pre_match_fav_team_checkbox)).setChecked(SettingsSharePreMatchFavTeam);	
		((CheckBox)findViewById(R.id.settings_share_pre_match_any_checkbox)).setChecked(SettingsSharePreMatchAny);
		((CheckBox)findViewById(R.id.settings_share_pre_on_twitter_checkbox)).setChecked(SettingsShareOnTwitter);
		((CheckBox)findViewById(R.id.settings_share_pre_on_facebook_checkbox)).setChecked(SettingsShareOnFacebook);
		
	}
	
	// Tapping a settings row toggles the matching preference
	private OnClickListener selectionHandler() {
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the id of the tapped row selects a key; a view with any other id falls
				// through the switch, so an empty edit is committed and the screen refreshes
				// unchanged. Example: with SettingsShareOnTwitter false, tapping the Twitter row
				// stores true, the refresh checks the box, and that check fires its listener,
				// which stores true again.
				prefsEditor = appSharedPrefs.edit();					
				switch(v.getId()) 
				{
					case R.id.settings_share_pre_match_fav_team:				            	
		            	prefsEditor.putBoolean("SettingsSharePreMatchFavTeam", !SettingsSharePreMatchFavTeam);		          
						break;
					case R.id.settings_share_pre_match_any:
						prefsEditor.putBoolean("SettingsSharePreMatchAny", !SettingsSharePreMatchAny);
						break;
					case R.id.settings_share_pre_on_twitter:				            	
		            	prefsEditor.putBoolean("SettingsShareOnTwitter", !SettingsShareOnTwitter);		          
						break;
					case R.id.settings_share_pre_on_facebook:
						prefsEditor.putBoolean("SettingsShareOnFacebook", !SettingsShareOnFacebook);
						break;
				}
				prefsEditor.commit();
	    		refreshHandler();
	    		
			}
		};
		return listener;
	} 

}
