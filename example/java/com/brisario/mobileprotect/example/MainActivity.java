/*
 * An empty activity that the example run and the tests open as an ordinary, protected screen.
 */
package com.brisario.mobileprotect.example;

import android.app.Activity;

public class MainActivity extends Activity {
}
