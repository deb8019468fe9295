// Stand-in for chihane's rxutils library (not served by any registry): work on io, result on main.
package chihane.rxutils;

import io.reactivex.CompletableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ScheduleCompletable {
    public static CompletableTransformer io2main() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
