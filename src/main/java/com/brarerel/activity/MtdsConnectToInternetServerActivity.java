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
        editText = (EditText) findViewById(R.id.connectIP);
    }

    /**
     * Connects to server using library
     * @param view
     */
    public void connectToServer(View view) {
        // The typed text is passed unchanged; nothing here checks its format.
        String ip = editText.getText().toString();
        try {
            MtdsFacade.getInstance().connectToServer(ip);
            // Checks every 200 ms with no upper limit, on the calling thread. The next screen
            // opens only once the client reports connected. Any exception only logs a stack trace
            // and leaves this screen open.
            while(!MtdsFacade.getInstance().getClientConnection().isConnectedToServer()){
                Thread.sleep(200);
                Log.d("CONNECT", "SLEEPING");
            }
            Intent i = new Intent(this, MtdsFacade.getInstance().getReturnActivity());
            startActivity(i);
            finish();

        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
