/*
 * Prints text on a background thread through the printer service passed to the constructor. Each
 * print() call starts a new thread that removes a trailing QR tag and prints the remaining text.
 * It then prints the tag's content as a QR code when there is one, and finally advances and cuts
 * the paper.
 */
package cc.dormerex.DormerexAdmin.device;

import android.content.Context;
import android.os.RemoteException;

import cc.dormerex.DormerexAdmin.activity.MainActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class Sunmi2Printer {
    private static final String TAG = "Sunmi2Printer";

    public static Sunmi2Printer instance() {
        return MainActivity.sunmi2Printer;
    }

    private Context context;

    private IWoyouService printerService;

    private PrintingThread printingThread;

    public Sunmi2Printer(Context context, IWoyouService service) {
        this.context = context;
        this.printerService = service;
    }

    /**
     * With a null service nothing is printed and nothing is reported.
     */
    public void print(String content) {

        if (printerService != null) {
            printingThread = new PrintingThread(content);
            printingThread.start();
        }
    }

    class PrintingThread extends Thread {
        String content="";
        private PrintingThread(String content) {
            this.content=content;
        }

        @Override
        public void run() {

            try {

                // The tag counts only at the very end of the text, optionally followed by
                // whitespace, and the dot does not cross newlines: "Total 5\n<QR>abc</QR>\n" gives
                // QR content "abc" and text "Total 5\n".
                Pattern pattern = Pattern.compile("<QR>(.*)</QR>\\s*$");

                Matcher matcher = pattern.matcher(content);

                String qrContent=null;

                if (matcher.find()) {
                    qrContent = matcher.group(1);
                    content=content.replaceFirst("<QR>(.*)</QR>\\s*$","");
                }

                printerService.setAlignment(0, null);
                printerService.printText(content,null);
                printerService.setAlignment(1, null);
                if (qrContent != null) {
                    printerService.printQRCode(qrContent,6, 3,null);
                }
                printerService.lineWrap(3,null);
                printerService.cutPaper( null);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
