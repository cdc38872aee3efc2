import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, once per JVM, and sends keys as the
 * emulator does.
 */
public class GameHarness {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int OK = -6;
    public static final int CANCEL = -7;

    public static void start(String... extra) {
        String[] args = new String[6 + extra.length];
        String[] base = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "320"};
        System.arraycopy(base, 0, args, 0, base.length);
        String[] rest = new String[extra.length + 2];
        rest[0] = "240";
        rest[1] = "Platform";
        System.arraycopy(extra, 0, rest, 2, extra.length);
        String[] all = new String[base.length + rest.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(rest, 0, all, base.length, rest.length);
        org.microemu.app.Headless.main(all);
        waitUntil(() -> inScreen("drawHud"), 20000);
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitUntil(Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; game thread at: " + gameStack());
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * One press and release, then time for the game thread to take it.
     */
    public static void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        sleep(30);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        sleep(170);
    }

    public static void press(int code, int times) {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    public static Thread gameThread() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement el : e.getValue()) {
                if (el.getClassName().equals("Platform") && el.getMethodName().equals("run")) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    public static String gameStack() {
        Thread t = gameThread();
        if (t == null) {
            return "(no game thread)";
        }
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement el : t.getStackTrace()) {
            sb.append(el.getClassName()).append('.').append(el.getMethodName()).append(' ');
        }
        return sb.toString();
    }

    /**
     * True when the game thread is inside MenuUi.method (or Platform.method).
     */
    public static boolean inScreen(String method) {
        Thread t = gameThread();
        if (t == null) {
            return false;
        }
        for (StackTraceElement el : t.getStackTrace()) {
            if ((el.getClassName().equals("MenuUi") || el.getClassName().equals("Platform")) && el.getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }
}
