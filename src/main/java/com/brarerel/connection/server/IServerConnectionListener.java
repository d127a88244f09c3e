/*
 * Hears about each accepted client socket and each received model, on the main thread.
 */
package com.brarerel.connection.server;

import com.brarerel.model.AbstractSendingObjectModel;

public interface IServerConnectionListener {

    <T> void clientConnected(T clientSocket);

    void acceptMessage(AbstractSendingObjectModel model);
}
