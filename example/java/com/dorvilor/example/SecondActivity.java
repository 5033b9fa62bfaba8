/*
 * Shows a single "Second" label as the whole screen of an ArtisanFragmentActivity, built in code
 * with no layout resource.
 */
package com.dorvilor.example;

import android.os.Bundle;
import android.widget.TextView;

import com.dorvilor.activity.ArtisanFragmentActivity;

/**
 * A second screen, an ArtisanFragmentActivity.
 */
public class SecondActivity extends ArtisanFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Second");
        setContentView(text);
    }
}
