/*
 * Turns a Base64 string into a Bitmap by decoding the text to bytes and handing the whole array to
 * BitmapFactory, which returns null for bytes it cannot read as an image.
 */
package cc.dormerex.DormerexAdmin.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class Base64Deserializer {
    public static Bitmap decodeBitmap(String data) {
        byte[] imgBytes = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
    }
}
