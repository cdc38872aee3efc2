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

    public static final java.util.Set<Integer> loadingFrames = new java.util.HashSet<Integer>();

    public static void start(String... extra) {
        boot("Platform", extra);
        // The loading screen's frames, seen until the title shows
        while (!inScreen("drawHud")) {
            if (Platform.graphics != null) {
                loadingFrames.add(screenHash());
            }
            sleep(5);
        }
        // Presses before the title's first frame would all count as one.
        waitUntil(() -> inScreen("drawHud") && inScreen("waitFrame"), 20000);
    }

    /**
     * Starts LibraryHost: Platform set up with a new game, and no game thread.
     */
    public static void startLibrary() {
        boot("LibraryHost");
        waitUntil(() -> Platform.bag != null, 20000);
    }

    private static void boot(String midlet, String... extra) {
        String[] base = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "320"};
        String[] rest = new String[extra.length + 2];
        rest[0] = "240";
        rest[1] = midlet;
        System.arraycopy(extra, 0, rest, 2, extra.length);
        String[] all = new String[base.length + rest.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(rest, 0, all, base.length, rest.length);
        org.microemu.app.Headless.main(all);
    }

    /**
     * Runs a screen call on a thread of its own, as the scene or battle code would.
     */
    public static class Screen<T> extends Thread {
        private final java.util.concurrent.Callable<T> call;
        public volatile T result;
        public volatile Throwable failure;
        public volatile boolean done;

        Screen(java.util.concurrent.Callable<T> call) {
            this.call = call;
            setDaemon(true);
        }

        public void run() {
            try {
                result = call.call();
            } catch (Throwable t) {
                failure = t;
            }
            done = true;
        }

        public boolean inside(String method) {
            for (StackTraceElement el : getStackTrace()) {
                if (el.getClassName().equals("MenuUi") && el.getMethodName().equals(method)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Waits for the call to return and gives its result.
         */
        public T finish() {
            waitUntil(() -> done, 10000);
            if (failure != null) {
                throw new AssertionError(failure);
            }
            return result;
        }
    }

    public static <T> Screen<T> screen(java.util.concurrent.Callable<T> call) {
        Screen<T> s = new Screen<T>(call);
        s.start();
        sleep(300);
        return s;
    }

    /**
     * A hash of the canvas's offscreen buffer: it changes when what the screen shows changes. The
     * game thread may be drawing while it is read, so a still screen is read until two reads agree.
     */
    public static int screenHash() {
        int hash = bufferHash();
        for (int i = 0; i < 10; i++) {
            sleep(15);
            int again = bufferHash();
            if (again == hash) {
                break;
            }
            hash = again;
        }
        return hash;
    }

    private static int bufferHash() {
        try {
            java.lang.reflect.Field f = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
            f.setAccessible(true);
            javax.microedition.lcdui.Image img = (javax.microedition.lcdui.Image) f.get(Platform.canvas);
            int[] rgb = new int[img.getWidth() * img.getHeight()];
            img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
            return java.util.Arrays.hashCode(rgb);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Records the addresses the MIDlet asks the platform to open.
     */
    public static java.util.List<String> recordPlatformRequests() {
        final java.util.List<String> urls = new java.util.concurrent.CopyOnWriteArrayList<String>();
        final org.microemu.MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
                GameHarness.class.getClassLoader(), new Class<?>[]{org.microemu.MicroEmulator.class}, (proxy, m, a) -> {
                    if (m.getName().equals("platformRequest")) {
                        urls.add((String) a[0]);
                    }
                    return m.invoke(real, a);
                }));
        return urls;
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
        // A press that ends the MIDlet (an exit entry) leaves no display to release the key on.
        org.microemu.MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access != null && access.getDisplayAccess() != null) {
            access.getDisplayAccess().keyReleased(code);
        }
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
