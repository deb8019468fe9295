/*
 * Runs once at process start to set up shared services: push notifications in debug mode, WeChat
 * API registration and the logger, and it clears the shared balance reference.
 */
package cc.dormerex.DormerexAdmin.global;

import android.app.Application;
import android.os.StrictMode;

import cc.dormerex.DormerexAdmin.device.balance.BluetoothServiceBalance;
import cc.dormerex.DormerexAdmin.wxapi.WxApiUtils;

import cn.jpush.android.api.JPushInterface;

import com.orhanobut.logger.Logger;

public class App extends Application {
	public static BluetoothServiceBalance balance;

	@Override
	public void onCreate() {
		super.onCreate();

		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);

		balance = null;
		WxApiUtils.register(this);

		Logger.init();


		// 抑制FileUriExposedException
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
	}
}
