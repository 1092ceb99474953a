/*
 * Brings up MicroEmulator without a window: a headless display, the J2SE input, device display and
 * font parts, and record stores kept in memory. start does its work once per loaded copy of this
 * class, guarded by started. loadGame calls start before building a GameCanvas and running the
 * loading actions 0 to 2 in order.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: MicroEmulator's headless device with an in-memory record store, as its Headless starter sets them up. */
final class Emulator {
    /**
     * GameLoader loads this class afresh for each test class, so each test class starts the device
     * once and later calls return early.
     */
    private static boolean started;

    static synchronized void start() {
        if (started) {
            return;
        }
        // Set before any AWT-backed part below is created.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources resolve through this class's own loader.
            public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
            // Any platform request is refused.
            public boolean platformRequest(String url) { return false; }
        };
        // --rms memory keeps record stores in memory, so saves do not outlive the run.
        new Common(context).initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        started = true;
    }

    /** Builds the game's canvas and runs the loading actions 0-2 on it, as the game does before its title. */
    static GameCanvas loadGame() {
        start();
        GameCanvas canvas = new GameCanvas();
        // run() is called directly, so each action finishes on this thread before the next one
        // starts.
        for (byte action = 0; action <= 2; action++) {
            new ScheduledAction(canvas.game, action).run();
        }
        return canvas;
    }
}
