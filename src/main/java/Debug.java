/**
 * Holds a global debug switch and a one-argument logging hook.
 */
public final class Debug {
	public static boolean debugEnabled = false;
    public static void log(String msg) {
    }    
}
