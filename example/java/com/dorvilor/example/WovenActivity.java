/*
 * Shows one "Order" button that changes to "Ordered" when tapped. The Activity gets the SDK's
 * behaviour only through ajc weaving, not through an SDK base class. getArtisanService lets SDK
 * code that holds an ArtisanBoundActivity reach the service through the service client manager.
 */
package com.dorvilor.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorvilor.services.ArtisanBoundActivity;
import com.dorvilor.services.ArtisanService;

/**
 * A plain Activity woven by ajc with the SDK's aspects (pom.xml): ActivityInstrumentation starts and
 * binds the SDK from its onCreate/onStart/onStop, EventHandler_GB wraps its content view in the
 * gesture overlay and tracks its button's clicks and its options menu.
 */
public class WovenActivity extends Activity implements ArtisanBoundActivity {
    public Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        button = new Button(this);
        button.setText("Order");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The anonymous listener reads the button field, so that field has to be assigned
                // before any click can happen; it is set just above.
                button.setText("Ordered");
            }
        });
        layout.addView(button);
        setContentView(layout);
    }

    // Overridden so that the aspects have an onStart, onStop and onOptionsItemSelected of this class to weave.
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public ArtisanService getArtisanService() {
        // Delegates to the service client manager instead of keeping a reference of its own, so it
        // returns whatever service that manager holds at the time of the call.
        return getServiceClientManager().getArtisanService();
    }
}
