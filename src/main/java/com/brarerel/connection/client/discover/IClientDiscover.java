/*
 * Finding servers: set a listener, then start and stop discovery with a Context.
 */
package com.brarerel.connection.client.discover;

import android.content.Context;

public interface IClientDiscover {

    void setDiscoverListener(IDiscoverListener listener);

    void startDiscovering(Context context);

    void stopDiscovering(Context context);
}
