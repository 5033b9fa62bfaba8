/*
 * Builds the host's main screen in code on top of the ArtisanActivity base: a vertical column with
 * a "Hello" label above a "Buy" button, both kept in public fields.
 */
package com.dorvilor.example;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvilor.activity.ArtisanActivity;

/**
 * The host's main screen, an ArtisanActivity.
 */
public class MainActivity extends ArtisanActivity {
    public TextView title;
    public Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(this);
        title.setText("Hello");
        button = new Button(this);
        button.setText("Buy");
        // The layout is vertical, so the order of the addView calls sets the order on screen: the
        // title on top, the button below.
        layout.addView(title);
        layout.addView(button);
        setContentView(layout);
    }
}
