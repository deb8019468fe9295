/*
 * Checks the USB path of the page's print call. With no printer attached, the call still returns
 * "success" and reports the failure only through a toast. Once a printer-class device with
 * permission is registered in the shadow UsbManager, the test reaches by reflection the connection
 * the UsbPrinter singleton opened. It then compares every byte written to that connection with the
 * expected command and text bytes.
 */
package cc.dormerex.DormerexAdmin;

import static cc.dormerex.DormerexAdmin.TestSupport.js;
import static cc.dormerex.DormerexAdmin.TestSupport.main;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;

import cc.dormerex.DormerexAdmin.device.UsbPrinter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UsbPrinterTest {

    /** A USB printer: a printer-class interface with bulk OUT and IN endpoints. */
    private static UsbDevice printer() {
        // The interface reports the USB printer class and two endpoints, the shape printer()
        // describes.
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // Address 0x01 has the direction bit 0x80 clear, so it is the OUT endpoint. 0x81 has it
        // set, so it is IN. Both use bulk transfer with 64-byte packets.
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "print", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "POS", "Printer", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    @Test
    public void printsTextInCp936ThenCutsOrReportsNoPrinter() throws Exception {
        WebAppInterface js = js(main(new Intent()));
        // No device is registered yet, so print still answers "success" and the failure shows only
        // as a toast.
        assertEquals("success", js.print("no printer"));
        assertEquals("打印失败，请检查打印机！", ShadowToast.getTextOfLatestToast());

        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // The second argument grants permission for the device, so the app can open it without a
        // prompt.
        shadowOf(usb).addOrUpdateUsbDevice(printer(), true);
        assertEquals("success", js.print("重量 1.25kg\n"));

        // Reads the private fields device, port and connection in turn, so renaming any of them
        // breaks this test.
        Object device = ReflectionHelpers.getField(UsbPrinter.instance(), "device");
        UsbDeviceConnection connection = ReflectionHelpers.getField(ReflectionHelpers.getField(device, "port"), "connection");
        InputStream sent = shadowOf(connection).getOutgoingDataStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[]{0x1D, 'a', 0x3F});   // status back asked for on opening
        bytes.write(new byte[]{0x1B, 'a', 0});      // left alignment
        // cp936 encodes each Chinese character as two bytes and leaves ASCII as one, so the text
        // must reach the printer in that encoding.
        bytes.write("重量 1.25kg\n".getBytes("cp936"));
        bytes.write(new byte[]{0x1D, 'V', 66, 0});  // feed and cut
        // Reads everything written so far in one go. Since the arrays must match exactly, any
        // extra or missing command byte fails.
        byte[] received = new byte[sent.available()];
        sent.read(received);
        assertArrayEquals(bytes.toByteArray(), received);
    }
}
