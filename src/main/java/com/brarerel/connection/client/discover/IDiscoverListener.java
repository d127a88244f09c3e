/*
 * Receives each server found; its type depends on the discoverer.
 */
package com.brarerel.connection.client.discover;

public interface IDiscoverListener {

    <T> void onClientFound(T t);
}
