/*
 * Modal dialog that shows one HTML-formatted message with a single dismiss button, whose label
 * follows the saved language setting. The constructor picks the label, onCreate builds the view,
 * and onClick dismisses, first popping the host's fragment back stack when the static
 * kill_fragemnt flag is set.
 */
package com.pelvodex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class ErrorDialog extends Dialog implements
        android.view.View.OnClickListener {
    public Activity c;
    public Dialog d;
    public Button yes, no;
    public TextView error_txt;
    public String error;
    private SharedPreferences shared_preferences;
    private int lang_id;
    private String error_button;
    /**
     * This field is static, so every dialog shares the setting until a dismiss resets it. When true,
     * dismissing also pops the host's fragment back stack, which requires the host to be a
     * FragmentActivity.
     */
    public static boolean kill_fragemnt;
    private FragmentManager fragMan;


    public ErrorDialog(Activity a, String Error) {
        super(a);
        this.c = a;
        this.error = Error;
        shared_preferences = a.getBaseContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        // A lang_id of 1 gives the _eng label; any other value, including the default 0, gives the
        // _cy label.
        lang_id = shared_preferences.getInt("lang_id", 0);

        if (lang_id==1) {
            error_button = a.getResources().getString(R.string.dismiss_eng);
        } else {
            error_button = a.getResources().getString(R.string.dismiss_cy);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so the title bar
        // is removed first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_error_box);

        error_txt = (TextView) findViewById(R.id.error_txt);
        yes = (Button) findViewById(R.id.btn_yes);
        yes.setOnClickListener(this);
        yes.setText(error_button);
        // The message is parsed as HTML, and LinkMovementMethod makes any links in it tappable.
        error_txt.setText(Html.fromHtml(error));
        error_txt.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {

        if (kill_fragemnt) {
            fragMan = ((FragmentActivity) c).getSupportFragmentManager();
            fragMan.popBackStack();
            // The flag is reset after one pop, so later dialogs dismiss without touching the back
            // stack unless something sets it again.
            kill_fragemnt = false;
        }
        dismiss();
    }
}
