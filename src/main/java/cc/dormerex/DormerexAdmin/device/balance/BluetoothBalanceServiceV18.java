/*
 * Bound service that connects to one Bluetooth LE scale by MAC address over GATT and keeps its
 * latest weight. onBind sets up the adapter and starts the connection, and onUnbind tears it down.
 * Connection triggers service discovery, and discovery finds the target characteristic, reads it
 * and enables notifications. Each read or notification is parsed into the weight field the Binder
 * exposes. Callbacks registered through the Binder run on the GATT callback thread.
 */
package cc.dormerex.DormerexAdmin.device.balance;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;

import chihane.utils.Lists;

import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothBalanceServiceV18 extends Service {

    /**
     * Intent extra carrying the scale's MAC address; onBind returns no Binder without it.
     */
    public static final String KEY_EXTRA_MAC = "KEY_EXTRA_MAC";

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;
    /**
     * Last parsed weight, the raw value over 1000; 0 before the first frame and after
     * disconnect().
     */
    private float weight;
    /**
     * Set through the Binder and run from onConnectionStateChange; null means no callback.
     */
    private Runnable onConnected, onDisconnected;
    /**
     * The characteristic whose notifications are enabled locally, so a later re-subscription can
     * switch them off first.
     */
    private BluetoothGattCharacteristic notificationCharacteristic;

    public class Binder extends android.os.Binder {
        public float getWeight() {
            return weight;
        }

        public void onBluetoothConnected(Runnable callback) {
            BluetoothBalanceServiceV18.this.onConnected = callback;
        }

        public void onBluetoothDisconnected(Runnable callback) {
            BluetoothBalanceServiceV18.this.onDisconnected = callback;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Android calls onBind once per matching intent, and extras do not count in that match, so
        // a later bind with another MAC gets the first Binder.
        if (intent != null) {

            String mac = intent.getStringExtra(KEY_EXTRA_MAC);

            if (mac != null & init() & connect(mac)) {
                return new Binder();
            }
        }

        // Without a Binder the client's onServiceConnected is not called, and the service asks to
        // stop.
        stopSelf();

        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Runs once all clients have unbound, releasing the GATT client and resetting the weight.
        disconnect();
        return super.onUnbind(intent);
    }

    public boolean init() {

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager == null) {
            return false;
        }

        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            return false;
        }

        return true;
    }

    /**
     * True means the connection was requested, not made; the outcome arrives in
     * onConnectionStateChange. autoConnect false asks for a direct attempt.
     */
    public boolean connect(@NonNull String mac) {

        if (bluetoothAdapter == null) {
            return false;
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);

        if (device == null) {
            return false;
        }

        gatt = device.connectGatt(this, false, callback);

        return true;
    }

    public void disconnect() {

        if (bluetoothAdapter != null) bluetoothAdapter = null;
        if (gatt != null) {
            // disconnect() ends the link and close() frees the client; gatt is nulled so a
            // repeated call skips this.
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        weight = 0;
    }

    /**
     * Matched against UUID.toString(), which yields lowercase, so these must stay lowercase.
     */
    private static final String TARGET_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";

    private static final String TARGET_CHARACTERISTIC_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";

    /** The client configuration descriptor, which switches the device's notifications on. */
    private static final String CLIENT_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    private BluetoothGattCallback callback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Discovery must finish before any characteristic can be found, and its result
                    // arrives in onServicesDiscovered.
                    gatt.discoverServices();
                    if (onConnected != null) {
                        onConnected.run();
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    if (onDisconnected != null) {
                        onDisconnected.run();
                    }
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
                subscribeToWeight(gatt.getServices());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read still leads to the descriptor write below, so notifications are
            // enabled either way.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                parseWeight(characteristic);
            }
            // The stack takes one request at a time, so notifications are switched on after the
            // read.
            writeClientConfig(characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            parseWeight(characteristic);
        }
    };

    private void subscribeToWeight(List<BluetoothGattService> services) {
        if (Lists.isEmpty(services)) {
            return;
        }

        for (BluetoothGattService service : services) {
            // 该service不是目标
            if (!TARGET_SERVICE_UUID.equals(service.getUuid().toString())) {
                continue;
            }

            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                // 该characteristic不是目标
                if (!TARGET_CHARACTERISTIC_UUID.equals(characteristic.getUuid().toString())) {
                    continue;
                }

                // 如果可读，则读取数据
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    // A readable target first drops any earlier local subscription, then issues
                    // the read, whose callback writes the descriptor.
                    if (notificationCharacteristic != null) {
                        gatt.setCharacteristicNotification(notificationCharacteristic, false);
                        notificationCharacteristic = null;
                    }
                    gatt.readCharacteristic(characteristic);
                }

                // 如果可通知，则开始监听
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    notificationCharacteristic = characteristic;
                    // This only enables delivery on this side, and the device sends once the
                    // descriptor is written. For a characteristic that is both readable and
                    // notifying, that write waits for onCharacteristicRead; otherwise it happens
                    // right here.
                    gatt.setCharacteristicNotification(notificationCharacteristic, true);
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
                        writeClientConfig(characteristic);
                    }
                }
            }
        }
    }

    /** Only a characteristic that notifies has the descriptor. */
    private void writeClientConfig(BluetoothGattCharacteristic characteristic) {
        BluetoothGattDescriptor config = characteristic.getDescriptor(UUID.fromString(CLIENT_CONFIG_UUID));
        if (config != null) {
            // ENABLE_NOTIFICATION_VALUE asks the device to push changes, which arrive in
            // onCharacteristicChanged.
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        }
    }

    /**
     * A null or empty value, or a noisy frame, leaves the previous weight unchanged.
     */
    private void parseWeight(BluetoothGattCharacteristic characteristic) {
        byte[] bytes = characteristic.getValue();
        if (bytes != null && bytes.length > 0) {
            try {
                weight = parseWeight(bytes);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * The frame must contain "\n\r" and no "-". The first two characters, or three when a space is
     * present, are dropped and the rest is parsed as an integer over 1000, e.g. "\n\r01250" gives
     * 1.25. A frame with "-" gives 0, and a non-digit remainder throws NumberFormatException,
     * which the caller catches.
     */
    private float parseWeight(byte[] bytes) throws NumberFormatException {

        float weight = 0;

        String content = new String(bytes);

        if (content.contains("\n\r") && !content.contains("-")) {
            // A space shifts the number one character right: "\n\r 0500" drops three characters
            // and gives 0.5.
            String data = content.contains(" ") ? content.substring(3) : content.substring(2);
            // Casting before dividing keeps the fraction, so 1250 becomes 1.25, not 1. A frame of
            // just "\n\r" parses an empty string and throws.
            weight = (float) Integer.parseInt(data) / 1000;
        }
        return weight;
    }
}
