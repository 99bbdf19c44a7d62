package com.elbenor.activities;

import android.app.Activity;

public class ActSignup3 extends Activity {
}
