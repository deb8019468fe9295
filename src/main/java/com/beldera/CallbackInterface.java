package com.beldera;

/**
 * A listener registered on a port with BasePort.registerCallback.
 */
public interface CallbackInterface {
}
