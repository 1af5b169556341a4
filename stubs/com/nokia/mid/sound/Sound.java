/*
 * Plain stand-in for the Nokia UI API's Sound, the phone's tone player (a device no registry
 * serves): it plays nothing, it only keeps what it was last given and whether it is playing.
 */
package com.nokia.mid.sound;

public class Sound {

    public static byte[] lastData;
    public static boolean playing;

    public Sound(int freq, long duration) {
    }

    public void init(byte[] data, int type) {
        lastData = data;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
