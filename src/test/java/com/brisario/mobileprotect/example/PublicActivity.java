package com.brisario.mobileprotect.example;

import android.app.Activity;

// An activity that the example config lists as an exception to both activity protections.
public class PublicActivity extends Activity {
}
