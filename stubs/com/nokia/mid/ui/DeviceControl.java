/*
 * Stand-in for the phone's vibration motor of the Nokia UI API, which no package registry serves.
 * There is no motor behind it, so a vibration is accepted and nothing moves.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(final int frequency, final long duration) {
    }
}
