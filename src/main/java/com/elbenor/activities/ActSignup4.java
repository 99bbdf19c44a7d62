package com.elbenor.activities;

import android.app.Activity;

public class ActSignup4 extends Activity {
}
