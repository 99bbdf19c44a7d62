package com.elbenor.activities;

import android.app.Activity;

public class ActSelectFavoriteLeague extends Activity {
}
