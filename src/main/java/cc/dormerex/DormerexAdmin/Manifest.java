/*
 * Holds, as a string constant, the app's custom permission name for push messages.
 */
package cc.dormerex.DormerexAdmin;

@SuppressWarnings("ALL")
public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "cc.dormerex.DormerexAdmin.permission.JPUSH_MESSAGE";
    }
}
