/*
 * Shows a version-expired screen with the app name in its message and a fixed version label. Its
 * single update button opens the store page through MarketLinks and finishes this activity.
 */
package com.bravetro.xiialive;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.market.MarketLinks;

public class ActivityWarn extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_version_expired);

        final Button updateButton = (Button) findViewById(R.id.bAction);
        final TextView messageText = (TextView) findViewById(R.id.tvMessage);
        final TextView versionText = (TextView) findViewById(R.id.tvVersionName);

        // The update message format takes a single argument, filled with the app name string.
        String dialogMessage = String.format(
                getString(R.string.dialog_message_new_update),
                getString(R.string.app_name)
        );

        versionText.setText("3.3.3.0");

        updateButton.setOnClickListener(updateClickListener);
        updateButton.setText(R.string.dialog_action_update);
        messageText.setText(dialogMessage);
    }

    private View.OnClickListener updateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The store opens first and this screen is closed after, so returning does not come
            // back to this warning.
            MarketLinks.openStore(ActivityWarn.this);

            // Finish this activity
            finish();
        }
    };
}
