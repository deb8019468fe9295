/*
 * Implements Weighable for a Bluetooth scale by binding to BluetoothBalanceServiceV18 with the MAC
 * given to init(). When the binder arrives, it is stored and given connect and disconnect
 * callbacks. These callbacks schedule a toast on the main thread, because the service calls them
 * from its GATT callback thread. Weight reads go through the binder, and disconnect() unbinds and
 * clears state.
 */
package cc.dormerex.DormerexAdmin.device.balance;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;

import chihane.utils.T;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class BluetoothServiceBalance implements Weighable {

    protected Context context;
    protected String mac;

    private BluetoothBalanceServiceV18.Binder serviceBinder;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            serviceBinder = (BluetoothBalanceServiceV18.Binder) service;

            serviceBinder.onBluetoothConnected(()-> AndroidSchedulers.mainThread().createWorker().schedule(()-> T.showShort(context,"蓝牙连接成功.....")));

            serviceBinder.onBluetoothDisconnected(()-> AndroidSchedulers.mainThread().createWorker().schedule(()-> T.showShort(context,"蓝牙连接失败，请检查串口称是否正常工作！")));

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    public String name() {
        return BluetoothServiceBalance.class.getSimpleName();
    }

    /**
     * 必须在连接之前调用
     */
    public void init(@NonNull Context context, @NonNull String mac) {
        this.context = context;
        this.mac = mac;
    }

    @Override
    public void connect() {

        if (context == null || mac == null) {
            throw new IllegalStateException("init() must be called before connecting");
        }

        Intent intent = new Intent(context, BluetoothBalanceServiceV18.class);

        intent.putExtra(BluetoothBalanceServiceV18.KEY_EXTRA_MAC, mac);

        // Binding creates the service if needed. The binder arrives later in onServiceConnected,
        // so getWeight() returns 0 until then.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void disconnect() {

        // Clearing the binder first makes isRunning(), isConnected() and getWeight() report a
        // stopped scale at once.
        mac = null;
        serviceBinder = null;

        // context is null after the first call, so a second disconnect() skips unbinding, and
        // init() and connect() can bind again.
        if (context != null) {
            context.unbindService(serviceConnection);
        }
        context = null;
    }

    @Override
    public boolean isRunning() {
        // Both this and isConnected() only say whether a binder is held, not whether the GATT link
        // is up.
        return serviceBinder != null;
    }

    @Override
    public boolean isConnected() {
        return serviceBinder != null;
    }

    @Override
    public float getWeight() {
        return serviceBinder == null ? 0f : serviceBinder.getWeight();
    }
}
