/*
 * Shows a plain list of screen titles and opens the player screen at the tapped position. The list
 * is built in code with no layout. Each TITLES entry is resolved to a string and shown in a stock
 * one-line row, and a tap starts the activity at the same index in SCREENS.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the player screens by title and opens the chosen one. It is named in
 * R.array.activity_000_classes, so the player screens go Up to it.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Must stay parallel to TITLES, with the same length and order, because a row's position picks
     * both its title and its screen. If SCREENS were shorter than TITLES, tapping a trailing row
     * would throw ArrayIndexOutOfBoundsException.
     */
    static final Class<?>[] SCREENS = {
            Audio606238.class,
            Audio606440.class,
            Audio606445.class,
            Audio606452.class,
            Audio606457.class,
            Audio606462.class,
            Audio606469.class,
            Audio606478.class,
            Audio606485.class,
            Audio606492.class,
            Audio606498.class,
            Audio606506.class,
            Audio606515.class,
            Audio606522.class,
            Audio606525.class,
            Audio606532.class,
            Audio606538.class,
            Audio606541.class,
            Audio606544.class,
            Audio606547.class,
            Audio606549.class,
            Audio606563.class,
            Audio606567.class,
            Audio606572.class,
            Audio606573.class,
            Audio606576.class,
            Audio606589.class,
            Audio606593.class,
            Audio606598.class,
            Audio606606.class,
    };
    /**
     * String resource ids, one for each entry of SCREENS at the same index.
     */
    static final int[] TITLES = {
            R.string.Audio606238_activity_title,
            R.string.Audio606440_activity_title,
            R.string.Audio606445_activity_title,
            R.string.Audio606452_activity_title,
            R.string.Audio606457_activity_title,
            R.string.Audio606462_activity_title,
            R.string.Audio606469_activity_title,
            R.string.Audio606478_activity_title,
            R.string.Audio606485_activity_title,
            R.string.Audio606492_activity_title,
            R.string.Audio606498_activity_title,
            R.string.Audio606506_activity_title,
            R.string.Audio606515_activity_title,
            R.string.Audio606522_activity_title,
            R.string.Audio606525_activity_title,
            R.string.Audio606532_activity_title,
            R.string.Audio606538_activity_title,
            R.string.Audio606541_activity_title,
            R.string.Audio606544_activity_title,
            R.string.Audio606547_activity_title,
            R.string.Audio606549_activity_title,
            R.string.Audio606563_activity_title,
            R.string.Audio606567_activity_title,
            R.string.Audio606572_activity_title,
            R.string.Audio606573_activity_title,
            R.string.Audio606576_activity_title,
            R.string.Audio606589_activity_title,
            R.string.Audio606593_activity_title,
            R.string.Audio606598_activity_title,
            R.string.Audio606606_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are looked up once, in the current locale; a configuration change such as a new
        // language recreates the activity and runs this again.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        // A view with an id has its state saved and restored by the framework, so the list's
        // scroll position survives the activity being recreated.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // Position maps straight into SCREENS because the adapter keeps the titles in the same
        // order; the Intent's context is this activity.
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(this, SCREENS[position])));
        setContentView(list);
    }
}
