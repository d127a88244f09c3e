package com.brarerel.model;

import java.io.Serializable;

/** Base of every object that a client sends to the server; the app extends it. */
public abstract class AbstractSendingObjectModel implements Serializable {
}
