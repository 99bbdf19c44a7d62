package com.elbenor.activities;

import android.app.Activity;

public class ActPredict extends Activity {
}
