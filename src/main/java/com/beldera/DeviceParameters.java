package com.beldera;

import android.content.Context;

import comon.error.Common;

/**
 * Which port a Device opens. The USB port opens the first printer found; PortName is not consulted.
 */
public class DeviceParameters {
    public Common.PORT_TYPE PortType;
    public String PortName;
    public Context ApplicationContext;
}
