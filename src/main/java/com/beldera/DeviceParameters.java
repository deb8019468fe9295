package com.beldera;

import android.content.Context;

import comon.error.Common;

/**
 * Which port a Device opens. PortName "" takes the first printer found.
 */
public class DeviceParameters {
    public Common.PORT_TYPE PortType;
    public String PortName;
    public Context ApplicationContext;
}
