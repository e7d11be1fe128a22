/*
 * Empty activity that adds nothing to Activity.
 */
package com.pelvodex.activity;

import android.app.Activity;

public class FaresActivity extends Activity {

}
