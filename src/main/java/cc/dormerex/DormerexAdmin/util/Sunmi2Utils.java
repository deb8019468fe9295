package cc.dormerex.DormerexAdmin.util;

import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

/**
 * Detects a SUNMI device by its product brand property, and a built-in printer by a global
 * setting. Each check logs the raw value it read.
 */
public class Sunmi2Utils {
    //检测是否带打印机
    public static Boolean hasPrinter(Context context) {
        // A missing setting reads as 0, so a device without the setting reports no printer.
        int printer = Settings.Global.getInt(context.getContentResolver(), "sunmi_printer", 0);
        Log.e("SUNMI", "sumi_printer = " + printer);
        return printer == 1;
    }

    //检测是否是sunmi机器
    public static Boolean isSunmi(Context context) {
        String brand = SystemProperties.get("ro.product.brand");
        Log.e("SUNMI", "brand :" + brand);
        // The comparison is exact and case-sensitive, and a null brand gives false.
        if (("SUNMI").equals(brand)) {
            return true;
        }
        return false;
    }


}
