/*
 * Opens the first USB interface of the printer class that has both a bulk OUT and a bulk IN
 * endpoint, claims it, and then talks to the printer by bulk transfers. Print data and the
 * parser's replies both go out through write, which records its result in the inherited errorCode.
 * readDeviceStatus writes DLE EOT 1, reads up to 64 bytes back and hands them to
 * parseReceivedBytes. initialize must succeed before anything is sent, since write and isReady
 * both depend on connection being set.
 */
package com.beldera;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import comon.error.Common;

import java.util.Vector;

/**
 * The first attached USB printer: an interface of the printer class with a bulk OUT endpoint for
 * data and a bulk IN endpoint for what the printer sends back.
 */
class UsbPort extends BasePort {
    /**
     * Milliseconds each bulk transfer may take, in either direction.
     */
    private static final int TIMEOUT = 3000;

    private UsbDeviceConnection connection;
    private UsbEndpoint bulkOut;
    private UsbEndpoint bulkIn;

    UsbPort(DeviceParameters deviceParameters) {
        super(deviceParameters);
    }

    @Override
    Common.ERROR_CODE initialize() {
        UsbManager manager = (UsbManager) deviceParameters.ApplicationContext.getSystemService(Context.USB_SERVICE);
        // Devices are tried in the order UsbManager's map yields them, and the first interface
        // that opens and claims wins.
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
                    continue;
                }
                UsbEndpoint out = null;
                UsbEndpoint in = null;
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    // Only bulk endpoints count; when an interface has several in one direction,
                    // the last one found is kept.
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            out = endpoint;
                        } else {
                            in = endpoint;
                        }
                    }
                }
                // The device is opened only when both endpoints exist; a null connection or a
                // refused claim moves the search on to the next interface.
                UsbDeviceConnection opened = out == null || in == null ? null : manager.openDevice(device);
                // claimInterface with force true detaches any kernel driver bound to the
                // interface.
                if (opened != null && opened.claimInterface(usbInterface, true)) {
                    connection = opened;
                    bulkOut = out;
                    bulkIn = in;
                    errorCode = Common.ERROR_CODE.SUCCESS;
                    return errorCode;
                }
            }
        }
        // Reached when no interface qualified; connection stays null, so isReady is false.
        errorCode = Common.ERROR_CODE.FAILED;
        return errorCode;
    }

    @Override
    boolean isReady() {
        return connection != null;
    }

    /**
     * DLE EOT 1: the printer status, handed to the parser.
     */
    @Override
    Common.ERROR_CODE readDeviceStatus() {
        Vector<Byte> request = new Vector<>();
        request.add(Common.ASCII_CONTROL_CODE.DLE.getASCIIValue());
        request.add(Common.ASCII_CONTROL_CODE.EOT.getASCIIValue());
        request.add((byte) 1);
        if (write(request) != Common.ERROR_CODE.SUCCESS) {
            return errorCode;
        }
        byte[] buffer = new byte[64];
        // bulkTransfer returns -1 on failure or timeout, so the loop then adds nothing and the
        // parser receives an empty vector.
        int length = connection.bulkTransfer(bulkIn, buffer, buffer.length, TIMEOUT);
        Vector<Byte> response = new Vector<>();
        for (int i = 0; i < length; i++) {
            response.add(buffer[i]);
        }
        return parseReceivedBytes(response);
    }

    @Override
    Common.ERROR_CODE processInput(Vector data) {
        return write(data);
    }

    /**
     * What the parser answers (its ACK) goes back to the printer.
     */
    @Override
    protected Common.ERROR_CODE processResponse(Vector response) {
        return write(response);
    }

    private Common.ERROR_CODE write(Vector data) {
        if (connection == null) {
            return Common.ERROR_CODE.FAILED;
        }
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            // The vector is raw: each element must be a Byte, or this cast throws
            // ClassCastException.
            bytes[i] = (Byte) data.get(i);
        }
        int sent = connection.bulkTransfer(bulkOut, bytes, bytes.length, TIMEOUT);
        // A short write counts as failure, for example 3 bytes sent of 4, and so does -1.
        errorCode = sent == bytes.length ? Common.ERROR_CODE.SUCCESS : Common.ERROR_CODE.FAILED;
        return errorCode;
    }
}
