/**
 * Platform's set-up in the emulator's MIDlet context without the game thread, for tests that call
 * the library screens on a thread of their own, as the game's scene and battle code do.
 */
public class LibraryHost extends Platform {
    protected void startApp() {
        if (canvas != null) {
            return;
        }
        setUp();
        MenuUi.initLayout();
        startNewGame();
    }
}
