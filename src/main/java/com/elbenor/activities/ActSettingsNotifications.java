package com.elbenor.activities;

import android.app.Activity;

public class ActSettingsNotifications extends Activity {
}
