// Stand-in for chihane's utils library (not served by any registry): a sleep that swallows interrupts.
package chihane.utils;

public class Threads {
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
