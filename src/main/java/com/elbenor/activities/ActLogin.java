/*
 * Login screen: the typed username and password are sent to BackEnd off the UI thread to get a
 * token. On success the token and first name are saved to the default shared preferences, the
 * matches screen opens, and push registration starts. Enter in the username field moves to the
 * password field, while Enter in the password field or the login button starts the same Login
 * task. The screen closes itself with RESULT_OK only after the push registration task finishes.
 */
package com.elbenor.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.widget.EditText;

import com.elbenor.GlobalCache;
import com.elbenor.R;
import com.elbenor.Utils;
import com.elbenor.helpers.BackEnd;
import com.elbenor.helpers.LoadingDialog;
import com.elbenor.helpers.StringHelper;

public class ActLogin extends Activity {
  
  private EditText username;
  private EditText password;
  private Context _context;
  private SharedPreferences appSharedPrefs;
  private SharedPreferences.Editor prefsEditor;
  
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    
    _context = this;
    setContentView(R.layout.act_login);
    getWindow( ).setFormat( PixelFormat.RGBA_8888 );
    // The keyboard stays hidden when the screen opens, until a field is touched.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
    
    username = (EditText) findViewById(R.id.username);
    password = (EditText) findViewById(R.id.password);
        
    View buttonLogin = findViewById(R.id.btn_login);
    buttonLogin.setOnClickListener(new btnClickHandler());
    
    username.setOnKeyListener(keyHandler());
    password.setOnKeyListener(keyHandler());
    
    Utils.getTracker(_context).trackPageView("/login"); 
  }
  
  private OnKeyListener keyHandler()
  {
    OnKeyListener onKeyHandler = new OnKeyListener()
    {
      public boolean onKey(View v, int keyCode, KeyEvent event) 
      {
              // Enter is consumed on both key-down and key-up, so the field never receives a
              // newline. Only the up event acts, so one press starts one login, not two.
              if ((keyCode == KeyEvent.KEYCODE_ENTER ))
              {
                if(event.getAction() == KeyEvent.ACTION_UP) {
                  if(v.getId() == R.id.username)
                    findViewById(R.id.password).requestFocus();
                  if(v.getId() == R.id.password)
                    new Login().execute();
                }
                return true;
            } 
                return false;
        }
    };
    return onKeyHandler;
  }


  private String EditTextToString(EditText input)
  {
    return input.getText().toString();
  }
  
  public class btnClickHandler implements OnClickListener
  {
    @Override
    public void onClick(View v) 
    {
      if (v.getId() == R.id.btn_login)
      {
        new Login().execute();
      }
    }
  }

  class Login extends AsyncTask<Void, Void, Boolean> {
    private LoadingDialog m_ProgressDialog = null;
    private StringHelper sh=null;
    
    @Override
    protected void onPreExecute() 
    {
      m_ProgressDialog = new LoadingDialog(_context,"Logging in..");
      m_ProgressDialog.show();
    }
    
    @Override protected Boolean doInBackground(Void... param) 
    {
      // A null result means login failed; the cache and stored token are then left untouched.
      sh = BackEnd.getToken(_context,EditTextToString(username), EditTextToString(password));
      
      if(sh == null)
        return false;
      
      // The cache is cleared before the new token is set, so nothing cached under an earlier token
      // carries over.
      GlobalCache.clear();  //Initialize the cache!
  
      BackEnd.setToken(sh.token);
      prefsEditor = appSharedPrefs.edit();
      // commit writes synchronously and returns once the write is done; this runs on the
      // background thread.
      prefsEditor.putString("userTOKEN",sh.token);
      prefsEditor.putString("userFIRSTNAME", sh.firstname);
      prefsEditor.commit();

      return true;
    }
  
    protected void onPostExecute(Boolean result) 
    {     
        // On success the next screen starts now, but this one closes only in
        // RegisterC2DM.onPostExecute. On failure the dialog gets a failure message and the user
        // stays on this screen.
        if(result)
        {
          Intent intent = new Intent(_context, ActMatches.class);
          startActivity(intent);
          new RegisterC2DM().execute();
        }
        else{
          m_ProgressDialog.setDismissMessage("Failed!");
        }
      m_ProgressDialog.dismiss();
    }
  }
  
  /**
   * Registers for push messages if some service answers the registration intent. It reports
   * success either way, and its completion is what finishes the login screen.
   */
  class RegisterC2DM extends AsyncTask<Void, Void, Boolean> {
    
    @Override
    protected Boolean doInBackground(Void... param) 
    {
      if (getPackageManager().resolveService(new Intent("com.google.android.c2dm.intent.REGISTER"), 0) 
          != null ) {
          Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
          // In this registration protocol, the app extra is a pending intent that identifies this
          // app and the sender extra names the account allowed to push to it.
          registrationIntent.putExtra("app", PendingIntent.getBroadcast(_context, 0, new Intent(), 0));
          registrationIntent.putExtra("sender", "push-sender@sender.example");
          _context.startService(registrationIntent);
          Log.i("PXR","Push service started with push-sender@sender.example");
      }
     return true; 
    }
  
    protected void onPostExecute(Boolean result) 
    {     
       // Runs even when no registration service exists, since doInBackground returns true in both
       // cases.
       ActLogin.this.setResult(RESULT_OK);
       finish();
    }
  }
  
}
