/*
 * Sends image shares and payments to WeChat through one static IWXAPI. register creates the API
 * object and registers APP_ID; shareToSession and shareToTimeline differ only in the scene passed
 * to shareImage, and pay turns the page's JSON into a PayReq. Every sender uses that static api,
 * so calling any of them before register throws NullPointerException.
 */
package cc.dormerex.DormerexAdmin.wxapi;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares images and starts payments through the WeChat app. register() must run first, as App does.
 */
public class WxApiUtils {
    /**
     * The app id registered with WeChat; a placeholder unless the system property wechat.appid names it.
     */
    public static final String APP_ID = System.getProperty("wechat.appid", "wx0000000000000000");

    /**
     * Edge in pixels of the square thumbnail; createScaledBitmap does not keep the aspect ratio,
     * so a 600×300 image gets a 150×150 thumbnail.
     */
    private static final int THUMB_SIZE = 150;

    private static IWXAPI api;

    public static void register(Context context) {
        api = WXAPIFactory.createWXAPI(context, APP_ID, false);
        api.registerApp(APP_ID);
    }

    public static void shareToSession(Bitmap bitmap) {
        shareImage(bitmap, SendMessageToWX.Req.WXSceneSession);
    }

    public static void shareToTimeline(Bitmap bitmap) {
        shareImage(bitmap, SendMessageToWX.Req.WXSceneTimeline);
    }

    private static void shareImage(Bitmap bitmap, int scene) {
        WXMediaMessage message = new WXMediaMessage(new WXImageObject(bitmap));
        message.setThumbImage(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true));
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A millisecond timestamp gives each share request its own transaction id.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        api.sendReq(req);
    }

    /**
     * data is the page's JSON: appid, partnerid, prepayid, package, noncestr, timestamp, sign.
     */
    public static void pay(String data) {
        try {
            // A key that is missing or not readable as a string throws JSONException; then no
            // request is sent and only a stack trace is printed.
            JSONObject json = new JSONObject(data);
            PayReq req = new PayReq();
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.packageValue = json.getString("package");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.sign = json.getString("sign");
            api.sendReq(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
