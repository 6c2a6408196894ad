package com.dravizo.www.chess;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet in headless MicroEmulator with RMS in memory, and drives it as the device does:
 * key presses go through the display, and every press is followed by a paint that must not throw.
 * A new Phone starts the MIDlet afresh, with empty RMS.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public final MIDlet midlet;
    private final DisplayAccess display;
    private final Image screen;

    public Phone(String midletClass) {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", midletClass});
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        screen = Image.createImage(240, 320);
        until(new Condition() {
            public boolean holds() {
                return display.getCurrent() != null;
            }
        }, 5000);
    }

    public Displayable current() {
        return display.getCurrent();
    }

    /** Presses and releases a key, waits for the game loop to take it, then paints. */
    public void press(int keyCode) {
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        sleep(300);
        paint();
    }

    public void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Touches the screen, lifts once the game loop has seen the touch, then paints. */
    public void touch(int x, int y) {
        display.pointerPressed(x, y);
        sleep(300);
        display.pointerReleased(x, y);
        paint();
    }

    /** Paints the current canvas as the display does, but lets its exceptions through. */
    public void paint() {
        Displayable current = display.getCurrent();
        try {
            Method paint = current.getClass().getDeclaredMethod("paint", Graphics.class);
            paint.setAccessible(true);
            paint.invoke(current, screen.getGraphics());
        } catch (InvocationTargetException e) {
            throw new AssertionError(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void until(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(50);
        }
    }

    /** Waits until the named field of the object holds the value (compared as text). */
    public void until(final Object object, final String field, final Object value, long millis) {
        until(new Condition() {
            public boolean holds() {
                return String.valueOf(value).equals(String.valueOf(get(object, field)));
            }
        }, millis);
        paint();
    }

    /** A field the code keeps private, read as the screen would show it. */
    public static Object get(Object object, String name) {
        try {
            Class type = object instanceof Class ? (Class) object : object.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object instanceof Class ? null : object);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public interface Condition {
        boolean holds();
    }
}
