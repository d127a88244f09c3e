/*
 * Thrown by connectToServer while a target is connecting or connected.
 */
package com.brarerel.connection.exception;

public class ClientAlreadyConnectedException extends Exception {
}
