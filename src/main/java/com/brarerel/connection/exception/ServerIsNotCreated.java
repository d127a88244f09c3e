/*
 * Thrown by destroyServer when no accept thread is recorded.
 */
package com.brarerel.connection.exception;

public class ServerIsNotCreated extends Exception {
}
