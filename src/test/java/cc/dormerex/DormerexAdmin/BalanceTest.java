/*
 * Runs the balance path end to end under Robolectric. The test binds the balance service by hand,
 * lets the page ask for a balance, and answers the scanner with a device address, which makes
 * MainActivity connect. It then builds the GATT service the balance would offer and simulates the
 * connection, checking the connection toast and that notifications were switched on. Finally it
 * feeds weight frames, first by read and then by notification, and checks the text the page
 * receives from BeginGetWeight.
 */
package cc.dormerex.DormerexAdmin;

import static cc.dormerex.DormerexAdmin.TestSupport.js;
import static cc.dormerex.DormerexAdmin.TestSupport.main;
import static cc.dormerex.DormerexAdmin.TestSupport.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import cc.dormerex.DormerexAdmin.activity.MainActivity;
import cc.dormerex.DormerexAdmin.device.balance.BluetoothBalanceScannerActivity;
import cc.dormerex.DormerexAdmin.device.balance.BluetoothBalanceServiceV18;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BalanceTest {
    /**
     * The same address goes into the service's extra and into the scanner result, so the GATT the
     * test inspects belongs to the device the app connects to.
     */
    private static final String MAC = "00:11:22:33:44:55";

    /** What the Bluetooth stack does when the balance notifies a new value. */
    private static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String frame) {
        // The value is set as well as passed, so the characteristic and the callback carry the
        // same frame.
        characteristic.setValue(frame.getBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, frame.getBytes());
    }

    @Test
    public void theBalancesWeightReachesThePage() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates no service on bindService: the service is made here and its binder handed on.
        Intent bind = new Intent(app, BluetoothBalanceServiceV18.class).putExtra(BluetoothBalanceServiceV18.KEY_EXTRA_MAC, MAC);
        BluetoothBalanceServiceV18 service = Robolectric.buildService(BluetoothBalanceServiceV18.class, bind).create().get();
        // Robolectric hands this binder to any bindService call for the service's component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothBalanceServiceV18.class), service.onBind(bind));

        MainActivity main = main(new Intent());
        js(main).BluetoothSet();
        // receiveResult finds the request code from the started intent, so MainActivity handles
        // the address as a balance result.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(BluetoothBalanceScannerActivity.EXTRAS_DEVICE_ADDRESS, MAC));
        // Runs the work posted to the main thread, including the connect that creates the GATT.
        shadowOf(Looper.getMainLooper()).idle();

        // The balance: service ffe0 with the readable, notifying characteristic ffe1.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // The GATT the service opened for the device's address.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService scale = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic weight = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // 0x2902 is the standard client characteristic configuration descriptor; the service
        // enables notifications by writing to it, which the test checks below.
        weight.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        scale.addCharacteristic(weight);
        shadowOf(gatt).addDiscoverableService(scale);
        shadowOf(gatt).allowCharacteristicNotification(weight);
        // Read once the services are discovered.
        weight.setValue("\n\r01250".getBytes());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("蓝牙连接成功.....", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        js(main).BeginGetWeight();
        shadowOf(Looper.getMainLooper()).idle();
        // BeginGetWeight hands the last weight to the page's getweightback.
        assertEquals("javascript:getweightback('1.25')", page(main).getLastLoadedUrl());

        // Then notified: a noisy frame is passed over, and a frame with "-" weighs 0.
        notify(gatt, weight, "\n\r01x50");
        notify(gatt, weight, "\n\r-0120");
        js(main).BeginGetWeight();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:getweightback('0.0')", page(main).getLastLoadedUrl());
    }
}
