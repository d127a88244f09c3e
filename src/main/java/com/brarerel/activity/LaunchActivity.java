/*
 * Start screen that sends the user to the screen for creating or joining a game, chosen by the
 * kind of connection the MtdsFacade singleton holds, or to the settings screen.
 */
package com.brarerel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.brarerel.connection.client.InternetClientConnection;
import com.brarerel.connection.server.InternetServerConnection;
import com.brarerel.dejv.mtdslibrary.R;
import com.brarerel.facade.MtdsFacade;

public class LaunchActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
    }

    /**
     * Creates connection for multiplayer.
     * Opens appropriate activity
     * @param view
     */
    public void createServer (View view) {
        Intent intent;
        // Only an InternetServerConnection picks the online screen. Any other type, and also null
        // (instanceof is false for null), falls through to the offline screen.
        if(MtdsFacade.getInstance().getServerConnection() instanceof InternetServerConnection) {
            intent = new Intent(this, MtdsCreateOnlineServerActivity.class);
        } else {
            intent = new Intent(this, MtdsCreateOfflineServerActivity.class);
        }

        // The launch screen is finished after starting the next screen, so Back from there does
        // not return here; settings below keeps it open instead.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Connects to a created connection.
     * Opens appropriate activity.
     * @param view
     */
    public void connectToServer (View view) {
        Intent intent;
        // The same split for joining: only an InternetClientConnection opens the screen where an
        // IP is typed in.
        if(MtdsFacade.getInstance().getClientConnection() instanceof InternetClientConnection) {
            intent = new Intent(this, MtdsConnectToInternetServerActivity.class);
        } else {
            intent = new Intent(this, MtdsConnectToOfflineServerActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void settings(View v) {
        Intent i = new Intent(this, MtdsSettingActivity.class);

        startActivity(i);
    }
}
