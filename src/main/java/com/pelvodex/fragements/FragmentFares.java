/*
 * Shows a list of fares passed in through newInstance, under a header and a back button that pops
 * the fragment back stack. The list lives in a static field set before the fragment exists, so the
 * latest newInstance call decides what every instance displays. onCreateView builds the root view
 * once and reuses it on later calls. onStart then sets the language-specific labels and attaches a
 * FaresAdapter when there are fares to show.
 */
package com.pelvodex.fragements;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvodex.activity.R;
import com.pelvodex.adapters.FaresAdapter;
import com.pelvodex.globals.OldMyApp;

import java.util.ArrayList;

import objects.Fares;

public class FragmentFares extends Fragment {

    public FragmentManager fragManager;
    /**
     * Static and shared by every instance; newInstance overwrites it and onStart reads it.
     */
    private static ArrayList<Fares> fares = new ArrayList();
    public FragmentManager mFragmentManager;
    public FragmentManager mFragmentManagerParent;
    private View view_n = null;
    private Context context;
    private SharedPreferences shared_preferences;
    private int lang_id;
    private View view;
    private Activity activity;
    private ListView fares_lv;
    private FaresAdapter adapter;
    private Button near_me, back;
    private TextView header_text;

    public FragmentFares() {
    }

    /**
     * The shared list is reset to null first, so a null argument clears any earlier list and
     * onStart then attaches no adapter.
     */
    public static FragmentFares newInstance(ArrayList<Fares> ItemList) {
        FragmentFares fragList = new FragmentFares();

        fares = null;
        if (ItemList != null) {
            fares = ItemList;

        }
        return fragList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the back button, whose listener pops this manager's back stack.
        mFragmentManager = getFragmentManager();

        // The root view is kept across calls. When the fragment comes back, the view is detached
        // from its old parent first, if the container has not removed it already, because a view
        // can have only one parent.
        if (view_n == null) {
            view_n = inflater.inflate(R.layout.fragment_fares, container, false);

            fares_lv = (ListView) view_n.findViewById(R.id.fares_lv);

            header_text = (TextView) view_n.findViewById(R.id.header_text);

            near_me = (Button) view_n.findViewById(R.id.near_me);
            // The layout's near_me button has no use on this screen, so it is removed from layout
            // entirely.
            near_me.setVisibility(View.GONE);

            header_text = (TextView) view_n.findViewById(R.id.header_text);
            // Placeholder text; onStart replaces it with the localized fares string.
            header_text.setText("Fares");

            back = (Button) view_n.findViewById(R.id.back);


            view_n.setId(1);
        } else {

            if (view_n.getParent() != null) {
                ((ViewGroup) view_n.getParent()).removeView(view_n);
            }
            view_n.setId(1);
        }

        return view_n;
    }

    public void onStart() {
        activity = getActivity();
        // The application context, not the activity, is what the font helper and FaresAdapter
        // receive.
        context = activity.getApplicationContext();

        super.onStart();

        shared_preferences = activity.getBaseContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        lang_id = shared_preferences.getInt("lang_id", 0);

        // lang_id 1 selects the _eng strings; any other value, including the default 0, selects
        // the _cy strings.
        if (lang_id == 1) {
            back.setText(activity.getResources().getString(R.string.back_eng));
            header_text.setText(activity.getResources().getString(R.string.fares_eng));

        } else {
            back.setText(activity.getResources().getString(R.string.back_cy));
            header_text.setText(activity.getResources().getString(R.string.fares_cy));
        }
        OldMyApp.createFont(context, header_text, "gorditamedium-webfont.ttf");


        back.setOnClickListener(view -> {
            // Pops the top transaction of the fragment manager captured in onCreateView.
            mFragmentManager.popBackStack();
        });

        // With a null or empty list no adapter is set, so on a later start of the same instance
        // the ListView keeps any adapter it was given before.
        if (fares != null && fares.size() > 0) {

            adapter = new FaresAdapter(activity, context, fares);
            fares_lv.setAdapter(adapter);

        }
    }
}
