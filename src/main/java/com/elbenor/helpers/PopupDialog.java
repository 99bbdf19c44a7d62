/*
 * Slides a status bar, holding a text and a tappable image, into the current activity just above
 * its menu bar. The Action chooses the text, the button label and the activity started by a tap.
 * ADDFRIENDS starts ActSignup4 with extra flags, and INVITES starts ActPendingInvites with a
 * pending-invite count in the text. Both are started for result with CLOSEME, and onActivityResult
 * finishes the activity last passed to show when that request returns RESULT_OK. Text, label and
 * activity sit in static fields, so each call overwrites the previous ones.
 */
package com.elbenor.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbenor.GlobalCache;
import com.elbenor.R;
import com.elbenor.activities.ActPendingInvites;
import com.elbenor.activities.ActSignup4;

public class PopupDialog {
  
  public enum Action {
	    ADDFRIENDS,
	    INVITES
  }

  /**
   * Written by show just before they are set on the popup's text views. Because they are static,
   * they hold whatever the latest call chose.
   */
  private static String buttonText, message;
  /**
   * The activity from the most recent show call, read by onActivityResult.
   */
  private static Activity _act;
  /**
   * Request code for both started activities; onActivityResult reacts only to this code.
   */
  private static final int CLOSEME=1;
  
  
  public static void show(final Activity _context, Action act){
	    RelativeLayout p=null;
  		try {
  			// This expects the activity's root (the first child of android.R.id.content) to be a
  			// RelativeLayout. Any other layout throws ClassCastException, leaves p null, and
  			// nothing is shown.
  			p = (RelativeLayout)((FrameLayout)_context.findViewById(android.R.id.content)).getChildAt(0);
  			}
  		catch (ClassCastException ex) { p=null; }
          
		_act=_context;
        final RelativeLayout parent = p;
                
		// Nothing is shown when no RelativeLayout root was found or when a popup_element view
		// already sits under the parent.
		if (parent!=null && parent.findViewById(R.id.popup_element)==null) {
			
	        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // With a null root, inflate returns the inflated layout itself, so the cast needs
	        // popup_status's top view to be a LinearLayout.
	        final LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.popup_status, (ViewGroup) _context.findViewById(R.id.popup_element));
	        ImageView b = (ImageView)layout.findViewById(R.id.invbutton);
	        
	        switch (act) {
	        
	        case ADDFRIENDS:
	        	message=_context.getResources().getString(R.string.invitefriends);
	        	buttonText=_context.getResources().getString(R.string.invite);
	        	b.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	Intent intent = new Intent(_context,ActSignup4.class);
						intent.putExtra("hidestuff", true);
						intent.putExtra("menupressed", 1);
						_context.startActivityForResult(intent, CLOSEME);
					}
			    });
	        	break;
	        	
	        case INVITES:
	        	// The pendinginvite string resource is a format string. The size of
	        	// GlobalCache.pendingInvites fills its placeholder as text, so 3 pending invites
	        	// insert "3".
	        	message=String.format(
	    	            _context.getResources().getString(R.string.pendinginvite),
	    	            String.valueOf(GlobalCache.pendingInvites.size())
	    	        );
	        	buttonText=_context.getResources().getString(R.string.show);
	        	b.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	Intent intent = new Intent(_context,ActPendingInvites.class);
			        	_context.startActivityForResult(intent, CLOSEME);
					}
			    });
	        	break;
	        	
	        }
	        
	   ((TextView)layout.findViewById(R.id.popuptext)).setText(message);
	   ((TextView)layout.findViewById(R.id.popupbuttontext)).setText(buttonText);
	   
	   Animation fade_in=AnimationUtils.loadAnimation(_context, R.anim.slide_in);
	   fade_in.setAnimationListener(new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation a) {
			}
		@Override
		public void onAnimationRepeat(Animation animation) { }
		@Override
		public void onAnimationStart(Animation animation) {
			  // Bringing the menu bar to the front
			  parent.findViewById(R.id.menubar).bringToFront();
			  // The layout becomes visible when the slide starts, and the menu bar is raised so it
			  // stays drawn over the popup while the popup slides in.
			  layout.setVisibility(View.VISIBLE);
		  }
		 });
		   // Adding the layout above the menu bar and animating it in
	   RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 90);
	   lp.addRule(RelativeLayout.ABOVE, parent.findViewById(R.id.menubar).getId());
	   parent.addView(layout,lp);
	   layout.startAnimation(fade_in);
	  
	   
		}

  }
  
  protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
  
	   switch (requestCode) {    
	   
	   case CLOSEME:
	            // Only a RESULT_OK return closes the activity; any other result leaves it open.
	            if (resultCode == Activity.RESULT_OK) {
	            	_act.finish();
	            }
	   }
  }
  
 
 }
