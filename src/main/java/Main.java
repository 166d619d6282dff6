/*
 * MIDlet that builds the canvas and CarsGameScreen on first start and runs one game thread that
 * updates and paints about every 40 ms. Lifecycle calls and canvas visibility callbacks go through
 * suspend and resume. Their flags are polled by the loop to wait out a pause, rebuild sound and
 * hold back music for pauseTimer frames. A second thread, started at the top of run, does the
 * optional licence check and ends the MIDlet unless the server answers valid.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet implements Runnable {
    public static Main instance;
	public static CarsGameScreen engine;
	public static Thread gameThread;
	public static GameCanvas canvas;
    private static long lastFrameTime;
    private static boolean running;
    private static boolean firstStart = true;
    public static boolean resizePending = false;
    public static boolean soundPending = false;
    /**
     * Frames left before music may restart after resume; resume sets it to 15 and the loop counts
     * it down once per frame.
     */
    private static int pauseTimer = 0;
    /**
     * suspend sets pauseRequested and paused together; resume clears only paused, and the loop
     * clears pauseRequested when it starts waiting.
     */
    private boolean pauseRequested = false;
    private boolean paused = false;
    private boolean mrcEnabled = false;
    private boolean licensed = false;
    private Thread licenseThread = new Thread(new LicenseCheckTask(this));
    public static String version;
    public static boolean destroyed;

    protected final void startApp() {
        new StringBuffer().append("startApp").append(CarsGameScreen.traceCount++).toString();
        // Later calls, after pauseApp, only resume; the first call builds everything instead and
        // does not call resume.
        if (!firstStart) {
            resume();
        }
        if (firstStart) {
        	version = getAppProperty("MIDlet-Version");
            if (version == null) {
            	version = "1.0";
            }
            firstStart = false;
            canvas = new GameCanvas();
            engine = new CarsGameScreen();
            gameThread = new Thread(this);
            running = true;
            gameThread.start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {
        new StringBuffer().append("pauseApp").append(CarsGameScreen.traceCount++).toString();
        try {
            CarsGameScreen.sound.pause();
        } catch (Exception e) {
        }
        suspend();
    }

    protected final void destroyApp(boolean unconditional) {
        // Stops the loop after its current frame; the thread is not joined.
        running = false;
        destroyed = true;
        Display.getDisplay(this).setCurrent(null);
        if (engine != null) {
            CarsGameScreen.destroy();
        }
        gameThread = null;
        System.gc();
        notifyDestroyed();
    }

    public Main() {
        instance = this;
    }

    public final void run() {
        // The licence check runs on its own thread, so a slow connection does not hold up init or
        // the frame loop.
        licenseThread.start();
        try {
            try {
                CarsGameScreen.init();
            } catch (Exception e) {
                e.printStackTrace();
            }
            lastFrameTime = System.currentTimeMillis();
            while (running) {
                try {
                    if (pauseRequested) {
                        pauseRequested = false;
                        // Polls in 50 ms steps until resume clears paused, then waits another 500
                        // ms before rebuilding sound.
                        while (paused) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e3) {
                            }
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e4) {
                        }
                        // A new Sound replaces the old one only if one existed, using the type and
                        // priorities read from translations.
                        if (CarsGameScreen.sound != null) {
                            CarsGameScreen.sound = new Sound(instance, canvas, CarsGameScreen.soundNames, CarsGameScreen.translations.getInt("SMTYPE", 0), false);
                            CarsGameScreen.sound.setPriorities(CarsGameScreen.translations.getText("SOUND_PRIORITY"));
                        }
                    }
                } catch (Exception e5) {
                    new StringBuffer().append("exc_vP_").append(e5.toString()).toString();
                }
                CarsGameScreen.update();
                Thread.yield();
                canvas.paintNow();
                // A resize restarts the sound with short waits around it and skips the music
                // checks for this frame.
                if (resizePending) {
                    resizePending = false;
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e6) {
                    }
                    CarsGameScreen.sound.restart();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e7) {
                    }
                } else if (CarsGameScreen.soundMode == 0) {
                    // After resume, music waits until pauseTimer reaches zero, 15 frames or about
                    // 600 ms at the paced rate, and then plays once if soundPending is set.
                    if (pauseTimer != 0) {
                        pauseTimer--;
                    } else if (soundPending) {
                        soundPending = false;
                        System.gc();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e8) {
                        }
                        // Music is not started while the game is in any of these states.
                        if (CarsGameScreen.state != 93 && CarsGameScreen.state != 6 && CarsGameScreen.state != 41 && CarsGameScreen.state != 11 && CarsGameScreen.state != 59 && CarsGameScreen.state != 94 && CarsGameScreen.state != 42) {
                            try {
                                CarsGameScreen.sound.play(0, -1);
                            } catch (Exception e9) {
                                new StringBuffer().append("run_PSnd1_").append(e9).toString();
                            }
                        }
                    }
                } else if (CarsGameScreen.soundMode == 1) {
                    if (pauseTimer != 0) {
                        pauseTimer--;
                    } else if (Sound.soundOn && !CarsGameScreen.sound.isPlaying() && CarsGameScreen.frameCount % 50 == 0 && CarsGameScreen.state != 6 && CarsGameScreen.state != 93 && CarsGameScreen.state != 41 && CarsGameScreen.state != 11 && CarsGameScreen.state != 59 && CarsGameScreen.state != 94 && CarsGameScreen.state != 42) {
                        System.gc();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e10) {
                        }
                        try {
                            CarsGameScreen.sound.play(0, -1);
                        } catch (Exception e11) {
                            new StringBuffer().append("run_PSnd2_").append(e11).toString();
                        }
                    }
                }
                // pace the loop to about 40 ms per frame
                long sleep = 40 - (System.currentTimeMillis() - lastFrameTime);
                // Example: a frame whose work took 25 ms sleeps 15 ms; one that took 50 ms gives
                // -10 and does not sleep, so slow frames are not made up later.
                if (sleep > 0) {
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e12) {
                    }
                }
                lastFrameTime = System.currentTimeMillis();
            }
        } catch (Exception e13) {
            // Any exception or error that escapes the frame loop ends the game thread after the
            // trace is printed.
            new StringBuffer().append("run_exc_").append(e13).toString();
            e13.printStackTrace();
        } catch (Error e14) {
            new StringBuffer().append("run_err_").append(e14).toString();
            e14.printStackTrace();
        }
    }

    public final void suspend() {
        // The guard makes repeated calls, such as hideNotify followed by pauseApp, act only once
        // until the loop has handled the pause and resume has run.
        if (!this.pauseRequested && !this.paused) {
            this.paused = true;
            this.pauseRequested = true;
            // Held keys and touch are cleared so no input stays active across the pause.
            Input.clearKeys();
            Input.touchState = 0;
            if (CarsGameScreen.state == 6) {
                CarsGameScreen.pause();
            }
        }
    }

    public final void resume() {
        this.paused = false;
        pauseTimer = 15;
        if (CarsGameScreen.sound != null && Sound.soundOn) {
            soundPending = true;
        }
    }

    public final void checkLicense() {
        boolean success = false;
        // The check runs only when the EnableMRC property is exactly ON and no earlier call has
        // already succeeded.
        this.mrcEnabled = "ON".equals(getAppProperty("EnableMRC"));
        if (!this.licensed && this.mrcEnabled) {
            int i;
            // The request URL is the MRC-URL property with the CarrierDeviceID property added as
            // the subNo parameter.
            String url = new StringBuffer().append(getAppProperty("MRC-URL")).append("&subNo=").append(getAppProperty("CarrierDeviceID")).toString();
            
            try
            {
            	// MRC
	            HttpConnection connection = (HttpConnection) Connector.open(url);
	            InputStream is = connection.openInputStream();
	            
	            byte[] buffer = new byte[10];
	            i = 0;
	            // At most 10 bytes of the reply are kept.
	            while (true) {
	                int b = is.read();
	                if (b == -1 || i >= 10) {
	                    break;
	                }
	                buffer[i] = (byte) b;
	                i++;
	            }
	            String result = new String(buffer, 0, i);
	            System.out.println(result);
	            // Whitespace around the reply is ignored, so valid followed by a newline still
	            // counts.
	            if (result.trim().equals("valid")) {
	                success = true;
	                this.licensed = true;
	            }
	            Alert alert = new Alert(new StringBuffer().append("License: ").append(result).toString());
	            Display.getDisplay(this).setCurrent(alert);
            	// Holds the result alert on screen for five seconds on this thread before the
            	// connection is closed.
            	Thread.sleep(5000);
            	
	            connection.close();
            	is.close();
            }
            catch (Exception e)
            {}
            
            // Any failure ends the MIDlet, whether an exception swallowed above or a reply other
            // than valid.
            if (!success) {
                notifyDestroyed();
            }
        }
    }

    public static final InputStream openResource(String name) {
        // Finds the name in the application jar through the class loader; returns null if no such
        // resource exists.
        return instance.getClass().getResourceAsStream(name);
    }
}
