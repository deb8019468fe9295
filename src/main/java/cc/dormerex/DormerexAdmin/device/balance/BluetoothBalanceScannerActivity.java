/*
 * Lets the user pick a Bluetooth LE scale from nearby devices and returns its name and address.
 * onCreate checks for BLE support and an adapter, and asks for Bluetooth to be enabled. onResume
 * starts a scan that stops after SCAN_PERIOD, on the Stop menu item, on pause or on selection.
 * Scan results are posted to the UI thread before they touch the list, and invalidateOptionsMenu
 * keeps the menu in step with the scanning flag. A tapped row ends the activity with RESULT_OK.
 */
package cc.dormerex.DormerexAdmin.device.balance;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cc.dormerex.DormerexAdmin.R;

import java.util.ArrayList;

public class BluetoothBalanceScannerActivity extends ListActivity {

    /**
     * Keys under which the chosen device's name and address are returned in the result intent.
     */
    public static final String EXTRAS_DEVICE_NAME = "EXTRAS_DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "EXTRAS_DEVICE_ADDRESS";

    /**
     * Only needs to be distinct among this activity's own requests, since onActivityResult matches
     * on it.
     */
    private static final int REQUEST_CODE_ENABLE_BT = 1638;
    private static final long SCAN_PERIOD = 10000; // Stops scanning after 10 seconds

    private LeDeviceAdapter deviceAdapter;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True between scanLeDevice() and stopScanning(); the menu reads it to show Stop with a
     * progress view, or Scan.
     */
    private boolean scanning;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_devices);
        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BT);
        }

        deviceAdapter = new LeDeviceAdapter();
        setListAdapter(deviceAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scanner, menu);

        if (!scanning) {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_scan:
                // The list is cleared first so a rescan shows only devices found by that scan.
                deviceAdapter.clear();
                scanLeDevice();
                break;

            case R.id.menu_stop:
                stopScanning();
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume starts a fresh scan, paired with the stop and clear in onPause.
        scanLeDevice();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopScanning();
        deviceAdapter.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Declining the enable request ends the picker, since scanning needs Bluetooth on.
        if (requestCode == REQUEST_CODE_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final BluetoothDevice device = deviceAdapter.getItem(position);
        if (device == null) return;
        // The result reuses the intent that started this activity, so the caller's own extras come
        // back too.
        final Intent intent = getIntent();
        intent.putExtra(EXTRAS_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRAS_DEVICE_ADDRESS, device.getAddress());
        if (scanning) {
            bluetoothAdapter.stopLeScan(callback);
            scanning = false;
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan callbacks do not arrive on the UI thread, and the adapter's list must only
            // change there.
            runOnUiThread(() -> deviceAdapter.addDevice(device));
        }
    };

    private void scanLeDevice() {
        scanning = true;
        bluetoothAdapter.startLeScan(callback);
        // Stops scanning after a pre-defined scan period.
        new Handler().postDelayed(this::stopScanning, SCAN_PERIOD);
        // Rebuilds the menu so onCreateOptionsMenu swaps Scan for Stop and the progress view.
        invalidateOptionsMenu();
    }

    private void stopScanning() {
        // Also called when no scan is running, from onPause or from a delayed post after a
        // selection.
        scanning = false;
        bluetoothAdapter.stopLeScan(callback);
        invalidateOptionsMenu();
    }

    private class LeDeviceAdapter extends BaseAdapter {

        private ArrayList<BluetoothDevice> devices;

        LeDeviceAdapter() {
            devices = new ArrayList<>();
        }

        public void addDevice(BluetoothDevice device) {

            // BluetoothDevice equality compares addresses, so a device reported many times during
            // a scan is listed once.
            if (!devices.contains(device)) {
                devices.add(device);
            }
            notifyDataSetChanged();
        }

        public void clear() {
            devices.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public BluetoothDevice getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are positions, so they change after clear().
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ViewHolder viewHolder;

            // Rows are recycled: a new view is inflated, and its text views are cached in a
            // ViewHolder tag, only when none is passed in.
            if (view == null) {

                view = getLayoutInflater().inflate(R.layout.item_bluetooth_device, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.textViewName = view.findViewById(R.id.textViewName);
                viewHolder.textViewMac = view.findViewById(R.id.textViewMac);
                view.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device = getItem(i);

            // Devices whose name is null or empty show the unknown-device string instead.
            if (!TextUtils.isEmpty(device.getName())) {
                viewHolder.textViewName.setText(device.getName());
            } else {
                viewHolder.textViewName.setText(R.string.unknown_device);
            }

            viewHolder.textViewMac.setText(device.getAddress());

            return view;
        }
    }

    /**
     * Caches a row's two text views so getView avoids findViewById on recycled rows.
     */
    static class ViewHolder {
        TextView textViewName;
        TextView textViewMac;
    }
}
