// Stand-in for chihane's utils library (not served by any registry): null-safe emptiness.
package chihane.utils;

import java.util.List;

public class Lists {
    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
