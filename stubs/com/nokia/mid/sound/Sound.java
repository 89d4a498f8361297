/*
 * Stand-in for the phone's tone player of the Nokia UI API, which no package registry serves. The
 * emulator has no tone generator behind it, so a sound is accepted and stays silent.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public Sound(final byte[] data, final int type) {
    }

    public void init(final byte[] data, final int type) {
    }

    public void setGain(final int gain) {
    }

    public void play(final int loop) {
    }

    public void stop() {
    }

    public void release() {
    }
}
