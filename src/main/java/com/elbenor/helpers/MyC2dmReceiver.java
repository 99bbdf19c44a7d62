/*
 * Receives the two C2DM broadcasts, registration results and pushed messages, and routes each one
 * by its action to a handler. A successful registration saves the registration id in private
 * preferences, then passes it with the device's ANDROID_ID to BackEnd.setDeviceID. Registration
 * errors and unregistration are only logged. A pushed message is URL-decoded and shown as a
 * notification whose target activity, ticker text and id depend on its "type" extra. The context
 * from the latest broadcast is kept in _c, and both handlers read it.
 */
package com.elbenor.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.elbenor.Utils;
import com.elbenor.activities.ActFriends;
import com.elbenor.activities.ActMatches;
import com.elbenor.activities.ActProfile;

import java.net.URLDecoder;

public class MyC2dmReceiver extends BroadcastReceiver {

  private static String LIVEKEY = "com.elbenor";
  private static String REGISTRATION_KEY = "";
  /**
   * Set at the top of each onReceive before either handler runs, because both handlers read it
   * instead of their context parameter.
   */
  private Context _c;
  
  @Override
  public void onReceive(Context context, Intent intent) {
    _c=context;
    // Any action other than these two C2DM actions is ignored.
    if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
      handleRegistration(context, intent);
      Log.i("PXR","Register C2DM");
    } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
      handleMessage(context, intent);
      Log.i("PXR","Recieve message C2DM");
    }
  }

  private void handleRegistration(Context context, Intent intent) {
      // Read before the branches but used only when neither an "error" nor an "unregistered" extra
      // is present, so an error wins even if a registration id arrived with it.
      String registration = intent.getStringExtra("registration_id");
    
    Log.d("PXR","C2DM callback");
      if (intent.getStringExtra("error") != null) {
      Log.d("PXR","registration failed");
      String error=intent.getStringExtra("error");
      if ("SERVICE_NOT_AVAILABLE".equals(error)) {
        Log.d("PXR","SERVICE_NOT_AVAILABLE");
      }
      else if ("ACCOUNT_MISSING".equals(error)) {
        Log.d("PXR","ACCOUNT_MISSING");
      }
      else if ("AUTHENTICATION_FAILED".equals(error)) {
        Log.d("PXR","AUTHENTICATION_FAILED");
      }
      else if ("TOO_MANY_REGISTRATIONS".equals(error)) {
        Log.d("PXR","TOO_MANY_REGISTRATIONS");
      }
      else if ("INVALID_SENDER".equals(error)) {
        Log.d("PXR","INVALID_SENDER");
      }
      else if ("PHONE_REGISTRATION_ERROR".equals(error)) {
        Log.d("PXR","PHONE_REGISTRATION_ERROR");
      }
      
      // Registration failed
    } else if (intent.getStringExtra("unregistered") != null) {
      Log.d("PXR","unregistered");
      
      // unregistration done
    } else if (registration != null) {
      Log.d("PXR","SUCCESS!");
            
      // The registration id is stored under REGISTRATION_KEY in the "com.elbenor"
      // preferences before BackEnd is told about it.
      SharedPreferences.Editor e = context.getSharedPreferences(LIVEKEY, Context.MODE_PRIVATE).edit();
    e.putString(REGISTRATION_KEY,registration);
    e.commit();

    //Register bij de BackEnd
    String udid = ""+ Settings.Secure.getString(_c.getContentResolver(), Settings.Secure.ANDROID_ID);
    BackEnd.setDeviceID(context, udid, registration);
    
    } else {
      Log.d("PXR","Unexpected error in registration");
    }
  }

  private void handleMessage(Context context, Intent intent) {
    // parse message
    try {
    // A missing extra, a missing type or any other failure throws inside the try and is swallowed
    // by the empty catch, so no notification appears. Plus signs become spaces before decoding:
    // "Goal%21+2-1" becomes "Goal%21 2-1" and then "Goal! 2-1".
    String message=intent.getExtras().getString("message").replace("+", " ");
    String type=intent.getExtras().getString("type");

      message = URLDecoder.decode(message);
      String title="Football Meister";
      Class<?> activity;
      String ticker="Football Meister";
      
      // "invite" and "inviteaccept" share id 1002, and "scorechange" and "endgame" share 1005. An
      // unknown type opens ActProfile with the plain ticker and id 1007.
      int id;
      if (type.equals("badge")) {
        activity=ActProfile.class;
        ticker="Football Meister - Badge";
        id=1001;
      }
      else if (type.equals("invite")) {
        activity=ActFriends.class;
        ticker="Football Meister - Invite";
        id=1002;
      }
      else if (type.equals("inviteaccept")) {
        activity=ActFriends.class;
        ticker="Football Meister - Invite Accepted";
        id=1002;
      }
      else if (type.equals("prediction")) {
        activity=ActMatches.class;
        ticker="Football Meister - Prediction";
        id=1004;
      }
      else if (type.equals("scorechange")) {
        activity=ActMatches.class;
        ticker="Football Meister - Goal";
        id=1005;
      }
      else if (type.equals("endgame")) {
        activity=ActMatches.class;
        ticker="Football Meister - End of game";
        id=1005;
      }
      else {
        activity=ActProfile.class;
        id=1007;
      }
      // Uses the stored _c, which onReceive set to this broadcast's context.
      Utils.ShowNotification(_c,activity,ticker,title,message,id);
    } catch (Exception ex) { }
  }
}
