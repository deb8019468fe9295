package com.beldera;

import comon.error.Common;

import java.util.Vector;

/**
 * An ESC/POS printer on a port. Each command is sent through the port; every result is a
 * Common.ERROR_CODE, FAILED while the device is not open.
 */
public class Device {
    private DeviceParameters deviceParameters;
    private BasePort port;

    /**
     * Only USB is supported.
     */
    public Common.ERROR_CODE setDeviceParameters(DeviceParameters deviceParameters) {
        if (deviceParameters.PortType != Common.PORT_TYPE.USB || deviceParameters.ApplicationContext == null) {
            return Common.ERROR_CODE.FAILED;
        }
        this.deviceParameters = deviceParameters;
        return Common.ERROR_CODE.SUCCESS;
    }

    public Common.ERROR_CODE openDevice() {
        if (deviceParameters == null) {
            return Common.ERROR_CODE.FAILED;
        }
        BasePort usbPort = new UsbPort(deviceParameters);
        Common.ERROR_CODE ret = usbPort.initialize();
        if (ret == Common.ERROR_CODE.SUCCESS) {
            port = usbPort;
        }
        return ret;
    }

    public boolean isDeviceOpen() {
        return port != null && port.isReady();
    }

    /**
     * GS a n: automatic status back, one bit of n for each status asked for.
     */
    public Common.ERROR_CODE activateASB(boolean drawerKickOut, boolean onlineStatus, boolean errorStatus,
                                         boolean paperRollSensor, boolean panelSwitch, boolean inkStatus) {
        boolean[] flags = {drawerKickOut, onlineStatus, errorStatus, paperRollSensor, panelSwitch, inkStatus};
        int n = 0;
        for (int bit = 0; bit < flags.length; bit++) {
            n |= flags[bit] ? 1 << bit : 0;
        }
        return send(Common.ASCII_CONTROL_CODE.GS.getASCIIValue(), 'a', n);
    }

    /**
     * ESC a n.
     */
    public Common.ERROR_CODE selectAlignment(Common.ALIGNMENT alignment) {
        return send(Common.ASCII_CONTROL_CODE.ESC.getASCIIValue(), 'a', alignment.ordinal());
    }

    public Common.ERROR_CODE sendData(Vector<Byte> data) {
        return isDeviceOpen() ? port.processInput(data) : Common.ERROR_CODE.FAILED;
    }

    /**
     * GS V 66 0: feed to the cutter, then cut.
     */
    public Common.ERROR_CODE cutPaper() {
        return send(Common.ASCII_CONTROL_CODE.GS.getASCIIValue(), 'V', 66, 0);
    }

    private Common.ERROR_CODE send(int... command) {
        Vector<Byte> data = new Vector<>();
        for (int value : command) {
            data.add((byte) value);
        }
        return sendData(data);
    }
}
