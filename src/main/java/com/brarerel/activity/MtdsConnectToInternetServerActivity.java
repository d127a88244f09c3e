package com.brarerel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.brarerel.dejv.mtdslibrary.R;
import com.brarerel.facade.MtdsFacade;

public class MtdsConnectToInternetServerActivity extends AppCompatActivity {

    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtds_connect_to_server);
        editText = findViewById(R.id.connectIP);
    }

    /**
     * Connects to server using library
     * @param view
     */
    public void connectToServer(View view) {
        // The typed text is passed unchanged; nothing here checks its format.
        final String ip = editText.getText().toString();
        new Thread() { public void run() {
        try {
            MtdsFacade.getInstance().connectToServer(ip);
            // On a new thread, checks every 200 ms until connected, then opens the next screen.
            // A failed connection or any exception only leaves this screen open.
            while(!MtdsFacade.getInstance().getClientConnection().isConnectedToServer()){
                if (!MtdsFacade.getInstance().getClientConnection().isConnecting()) return;
                Thread.sleep(200);
                Log.d("CONNECT", "SLEEPING");
            }
            Intent i = new Intent(MtdsConnectToInternetServerActivity.this, MtdsFacade.getInstance().getReturnActivity());
            startActivity(i);
            finish();

        }catch(Exception e){
            e.printStackTrace();
        }
        }}.start();
    }
}
