/*
 * One game controller, by input device id: reads the sticks, triggers and hat of its joystick
 * events into a current state, keeps the state of the previous event for comparison, and maps
 * controller keys to the button codes native code receives. Axis and D-pad codes are bit flags;
 * the D-pad bits lie above every Android key code, so D-pad keys and hat moves reach native code
 * as the same buttons while other keys keep their Android key code.
 */
package com.ea.ironmonkey;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class GameController {
    public static final int AXIS_X = 1;
    public static final int AXIS_Y = 1 << 1;
    public static final int AXIS_Z = 1 << 2;
    public static final int AXIS_RZ = 1 << 3;
    public static final int AXIS_LTRIGGER = 1 << 4;
    public static final int AXIS_RTRIGGER = 1 << 5;

    public static final int BUTTON_DPAD_UP = 1 << 12;
    public static final int BUTTON_DPAD_DOWN = 1 << 13;
    public static final int BUTTON_DPAD_LEFT = 1 << 14;
    public static final int BUTTON_DPAD_RIGHT = 1 << 15;

    public static class State {
        public float axisX;
        public float axisY;
        public float axisZ;
        public float axisRZ;
        public float axisLTrigger;
        public float axisRTrigger;

        void set(State other) {
            axisX = other.axisX;
            axisY = other.axisY;
            axisZ = other.axisZ;
            axisRZ = other.axisRZ;
            axisLTrigger = other.axisLTrigger;
            axisRTrigger = other.axisRTrigger;
        }
    }

    private final int mControllerIndex;
    private final State mCurrentState = new State();
    private final State mPreviousState = new State();
    private int mDpadState;
    private int mPreviousDpadState;

    /**
     * The index is the controller number Android gives the device (1 for the first controller)
     * less one; a device without a number gets 0.
     */
    public GameController(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        int number = device != null ? device.getControllerNumber() : 0;
        mControllerIndex = number > 0 ? number - 1 : 0;
    }

    public int getControllerIndex() {
        return mControllerIndex;
    }

    public int getKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return BUTTON_DPAD_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return BUTTON_DPAD_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return BUTTON_DPAD_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return BUTTON_DPAD_RIGHT;
            default:
                return keyCode;
        }
    }

    /**
     * Triggers report on either the trigger axes or the brake/gas axes, depending on the device.
     */
    public void processEvent(MotionEvent event) {
        mCurrentState.axisX = axisValue(event, MotionEvent.AXIS_X);
        mCurrentState.axisY = axisValue(event, MotionEvent.AXIS_Y);
        mCurrentState.axisZ = axisValue(event, MotionEvent.AXIS_Z);
        mCurrentState.axisRZ = axisValue(event, MotionEvent.AXIS_RZ);
        mCurrentState.axisLTrigger = Math.max(axisValue(event, MotionEvent.AXIS_LTRIGGER), axisValue(event, MotionEvent.AXIS_BRAKE));
        mCurrentState.axisRTrigger = Math.max(axisValue(event, MotionEvent.AXIS_RTRIGGER), axisValue(event, MotionEvent.AXIS_GAS));
    }

    /**
     * Values inside the axis' flat (rest) range read as 0, so a stick at rest sends no motion.
     */
    private static float axisValue(MotionEvent event, int axis) {
        float value = event.getAxisValue(axis);
        InputDevice device = event.getDevice();
        InputDevice.MotionRange range = device != null ? device.getMotionRange(axis, event.getSource()) : null;
        if (range != null && Math.abs(value) <= range.getFlat()) {
            return 0.0f;
        }
        return value;
    }

    /**
     * Reads the hat axes into D-pad bits: hat x -1 is left and +1 right, hat y -1 is up and +1
     * down.
     */
    public int getDpadState(MotionEvent event) {
        float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        int state = 0;
        if (hatX < -0.5f) {
            state |= BUTTON_DPAD_LEFT;
        } else if (hatX > 0.5f) {
            state |= BUTTON_DPAD_RIGHT;
        }
        if (hatY < -0.5f) {
            state |= BUTTON_DPAD_UP;
        } else if (hatY > 0.5f) {
            state |= BUTTON_DPAD_DOWN;
        }
        mDpadState = state;
        return state;
    }

    public State getCurrentState() {
        return mCurrentState;
    }

    public State getPreviousState() {
        return mPreviousState;
    }

    public int getPreviousDpadState() {
        return mPreviousDpadState;
    }

    public void updateState() {
        mPreviousState.set(mCurrentState);
        mPreviousDpadState = mDpadState;
    }
}
