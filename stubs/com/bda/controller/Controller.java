package com.bda.controller;

import android.content.Context;
import android.util.SparseArray;

/**
 * Stand-in for the MOGA gamepad SDK's Controller (a device no registry serves). It holds the
 * members AndroidMogaGamePad calls, and a pad whose connection, keys and axes are set from
 * outside (the start's script) through setConnected, setKey and setAxis.
 */
public final class Controller {

    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;
    public static final int ACTION_DISCONNECTED = 0;
    public static final int ACTION_CONNECTED = 1;
    public static final int STATE_CONNECTION = 1;

    private static final Controller s_Pad = new Controller();

    private boolean m_Connected;
    private boolean m_Bound;
    private final SparseArray<Boolean> m_Down = new SparseArray<Boolean>();
    private final SparseArray<Float> m_Axes = new SparseArray<Float>();

    private Controller() {
    }

    public static Controller getInstance(Context context) {
        return s_Pad;
    }

    public synchronized boolean init() {
        m_Bound = true;
        return true;
    }

    public synchronized void exit() {
        m_Bound = false;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** ACTION_DOWN while the key is held, otherwise ACTION_UP (also with no service bound). */
    public synchronized int getKeyCode(int keyCode) {
        return m_Bound && m_Connected && m_Down.get(keyCode, false) ? ACTION_DOWN : ACTION_UP;
    }

    public synchronized int getState(int state) {
        if (state != STATE_CONNECTION) {
            return 0;
        }
        return m_Bound && m_Connected ? ACTION_CONNECTED : ACTION_DISCONNECTED;
    }

    public synchronized float getAxisValue(int axis) {
        return m_Bound && m_Connected ? m_Axes.get(axis, 0f) : 0f;
    }

    // The setters lock the pad itself, as its readers do (the game polls on its update thread).

    public static void setConnected(boolean connected) {
        synchronized (s_Pad) {
            s_Pad.m_Connected = connected;
            if (!connected) {
                s_Pad.m_Down.clear();
                s_Pad.m_Axes.clear();
            }
        }
    }

    public static void setKey(int keyCode, boolean down) {
        synchronized (s_Pad) {
            s_Pad.m_Down.put(keyCode, down);
        }
    }

    public static void setAxis(int axis, float value) {
        synchronized (s_Pad) {
            s_Pad.m_Axes.put(axis, value);
        }
    }
}
