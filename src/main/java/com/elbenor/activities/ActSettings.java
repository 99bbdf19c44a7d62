package com.elbenor.activities;

import android.app.Activity;

public class ActSettings extends Activity {
}
