/*
 * Full-screen canvas that passes keys, soft commands and touch events into the static Input state.
 * It draws by handing off to CarsGameScreen.paint once Main.engine exists. Main's game thread
 * calls paintNow each frame. Visibility and size callbacks call Main to suspend, resume or flag a
 * resize for that loop to handle.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener {
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Both commands have a blank label; commandAction turns them into the left and right keys.
     */
    private static Command leftCommand = new Command(" ", Command.OK, 1);
    private static Command rightCommand = new Command(" ", Command.SCREEN, 2);

    public GameCanvas() {
        setFullScreenMode(true);
        // 1024 marks that the real size has not been read yet; the first paint replaces it.
        screenWidth = 1024;
        screenHeight = 1024;
    }

    public final void paintNow() {
        // serviceRepaints blocks until the queued paint has run, so each call from the game loop
        // draws one frame before it returns.
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // On the first paint the whole screen is filled once, then the real dimensions replace the
        // marker value.
        if (screenWidth == 1024) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            screenWidth = getWidth();
            screenHeight = getHeight();
        }
        if (Main.engine != null) {
            CarsGameScreen.paint(g);
        }
    }

    public final void enableCommands() {
        addCommand(leftCommand);
        addCommand(rightCommand);
        setCommandListener(this);
    }

    protected final void keyPressed(int keyCode) {
        Input.press(keyCode,true, this);
    }

    protected final void keyReleased(int keyCode) {
        Input.press(keyCode,false, this);
    }

    public final void commandAction(Command command, Displayable d) {
        if (command == leftCommand) {
            // Commands send only a press; no matching release follows.
            Input.press(Input.leftKey,true,this);
        } else if (command == rightCommand) {
            Input.press(Input.rightKey, true,this);
        }
    }

    protected final void hideNotify() {
        new StringBuffer().append("hideNotify").append(CarsGameScreen.traceCount++).toString();
        // Any exception from pausing, such as when no sound exists yet, is ignored so that suspend
        // still runs.
        try {
            CarsGameScreen.sound.pause();
        } catch (Exception e) {
        }
        Main.instance.suspend();
    }

    protected final void showNotify() {
        new StringBuffer().append("showNotify").append(CarsGameScreen.traceCount++).toString();
        Main.instance.resume();
    }

    protected final void pointerPressed(int x, int y) {
        Input.touchState = 1;
        Input.touchX = x;
        Input.pressX = x;
        Input.touchY = y;
        Input.pressY = y;
        // A new press blocks drags, so pointerDragged ignores moves until dragBlocked is false
        // again.
        Input.dragBlocked = true;
    }

    protected final void pointerReleased(int x, int y) {
        Input.touchState = -1;
        Input.touchX = x;
        Input.touchY = y;
    }

    protected final void pointerDragged(int x, int y) {
        if (!Input.dragBlocked) {
            Input.touchState = 2;
            Input.touchX = x;
            Input.touchY = y;
        }
    }

    public final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        Input.touchState = 0;
        // The game loop in Main sees this flag, restarts the sound and clears it.
        Main.resizePending = true;
        if (CarsGameScreen.sound != null && Sound.soundOn) {
            Main.soundPending = true;
        }
        CarsGameScreen.relayoutRequested = true;
        if (CarsGameScreen.state == 6) {
            CarsGameScreen.pause();
        }
    }
}
