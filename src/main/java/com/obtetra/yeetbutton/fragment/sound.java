/*
 * Immutable holder for one entry of the main screen's list. The constructor sets its fields once
 * and getters read them back, with no other logic.
 */
package com.obtetra.yeetbutton.fragment;

/**
 * One entry of the main screen's list: a built-in raw resource, or a recording (sound -1) played
 * from its path.
 */
public class sound {
    private final int sound;
    private final String name;
    private final String path;

    public sound(int sound, int id, String name, String path) {
        this.sound = sound;
        this.name = name;
        this.path = path;
    }

    public int getSound() {
        return sound;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
