/*
 * Thrown by createServer while its accept thread is still recorded.
 */
package com.brarerel.connection.exception;

public class ServerAlreadyCreatedException extends Exception {
}
