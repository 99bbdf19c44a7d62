package com.elbenor.activities;

import android.app.Activity;

public class ActSelectSignupCountry extends Activity {
}
