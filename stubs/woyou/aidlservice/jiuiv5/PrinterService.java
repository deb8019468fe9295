// Stand-in for the Sunmi terminal's built-in printer (a device): it keeps, line by line, what it
// was told to print.
package woyou.aidlservice.jiuiv5;

import java.util.ArrayList;
import java.util.List;

public class PrinterService extends IWoyouService.Stub {
    public final List<String> printed = new ArrayList<>();

    @Override
    public void setAlignment(int alignment, ICallback callback) {
        printed.add("ALIGN " + alignment);
    }

    @Override
    public void printText(String text, ICallback callback) {
        printed.add("TEXT " + text);
    }

    @Override
    public void printQRCode(String data, int moduleSize, int errorLevel, ICallback callback) {
        printed.add("QR " + data);
    }

    @Override
    public void lineWrap(int lines, ICallback callback) {
        printed.add("FEED " + lines);
    }

    @Override
    public void cutPaper(ICallback callback) {
        printed.add("CUT");
    }
}
