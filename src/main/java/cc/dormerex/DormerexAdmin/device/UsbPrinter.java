/*
 * Drives a USB receipt printer as a lazily created singleton. init() must run first and tries up
 * to twice to open the port. print() then left-aligns, sends the text as cp936 bytes and cuts the
 * paper, returning false when a step fails.
 */
package cc.dormerex.DormerexAdmin.device;

import android.content.Context;
import android.util.Log;

import chihane.utils.Threads;

import com.beldera.Device;
import com.beldera.DeviceParameters;

import comon.error.Common;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class UsbPrinter {

    public static UsbPrinter instance() {
        return Singleton.INSTANCE;
    }

    private UsbPrinter() {
    }

    private Device device;

    /**
     * Each call replaces the Device, and the result says whether the port ended up open.
     */
    public boolean init(Context context) {
        device = new Device();
        if (device.isDeviceOpen() == false) {
            openDevice(context);
        }
        if (device.isDeviceOpen() == false) {
            openDevice(context);
        }
        return device.isDeviceOpen();
    }

    public boolean isAvailable() {
        return device != null && device.isDeviceOpen();
    }

    /**
     * Failures are swallowed here, so callers learn the outcome only through isDeviceOpen(). The
     * device is opened only if its parameters were accepted, and activateASB is called only after
     * a successful open.
     */
    private void openDevice(Context context) {

        try {
            DeviceParameters deviceParameters = new DeviceParameters();
            deviceParameters.PortType = Common.PORT_TYPE.USB;
            deviceParameters.PortName = "";
            deviceParameters.ApplicationContext = context.getApplicationContext();
            Common.ERROR_CODE ret = device.setDeviceParameters(deviceParameters);
            if (ret == Common.ERROR_CODE.SUCCESS) {
                ret = device.openDevice();
            }
            if (ret == Common.ERROR_CODE.SUCCESS) {
                device.activateASB(true, true, true, true, true, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean print(String text) {

        if (device == null) {
            throw new IllegalStateException("UsbPrinter.init() must be called before printing");
        }

        if (device.isDeviceOpen() == false) {
            return false;
        }

        Threads.sleep(5L);

        try {

            Common.ERROR_CODE errorCode = device.selectAlignment(Common.ALIGNMENT.LEFT);

            if (errorCode != Common.ERROR_CODE.SUCCESS) {
                return false;
            }

            // An encoding failure or any exception from the library is caught below and reported
            // as false, so no cut follows.
            innerPrint(text);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return cutPaper();
    }

    private void innerPrint(String text) throws UnsupportedEncodingException {
        Vector<Byte> vector = new Vector<>();
        // sendData takes a Vector<Byte>, hence the byte-by-byte boxing.
        byte[] bytes = text.getBytes("cp936");
        for (byte value : bytes) {
            vector.add(value);
        }
        device.sendData(vector);
    }

    /**
     * Returns true when the device is closed, since no cut was attempted, and false only when the
     * cut call fails, with the error code logged.
     */
    public boolean cutPaper() {
        if (device.isDeviceOpen() == true) {
            Common.ERROR_CODE ret = device.cutPaper();
            if (ret != Common.ERROR_CODE.SUCCESS) {
                Log.d("dormerex", ret.toString());
                return false;
            }
        }
        return true;
    }

    private static final class Singleton {
        private static final UsbPrinter INSTANCE = new UsbPrinter();
    }
}
