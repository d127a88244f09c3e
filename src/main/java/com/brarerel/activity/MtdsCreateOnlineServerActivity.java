/*
 * Online counterpart of the offline create screen: it registers as the facade's server listener,
 * marks this device as leader and asks the facade to create the server. Both listener callbacks
 * are empty, so a connecting client does not move this screen on.
 */
package com.brarerel.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.brarerel.connection.exception.ServerAlreadyCreatedException;
import com.brarerel.connection.server.IServerConnectionListener;
import com.brarerel.dejv.mtdslibrary.R;
import com.brarerel.facade.MtdsFacade;
import com.brarerel.model.AbstractSendingObjectModel;

public class MtdsCreateOnlineServerActivity extends AppCompatActivity implements IServerConnectionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtds_create_online_server);
        MtdsFacade.getInstance().setServerConnectionListener(this);
        MtdsFacade.getInstance().setIsLeader(true);

        try {
            // An existing server only leads to a printed ServerAlreadyCreatedException, and the
            // screen stays as it is.
            MtdsFacade.getInstance().createServer();
        } catch (ServerAlreadyCreatedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public <T> void clientConnected(T clientSocket) {

    }

    @Override
    public void acceptMessage(AbstractSendingObjectModel model) {

    }
}
