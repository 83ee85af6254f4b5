/*
 * Room entity for a saved recording, one row per file path.
 */
package com.obtetra.yeetbutton.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A saved recording: its file path under an auto-generated id, which also names it.
 */
@Entity
public class Sounds {
    @PrimaryKey(autoGenerate = true)
    public int id;

    public String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The name is derived from the id, so a row inserted with id 3 reads My Sound 3; before
     * insertion the id is 0.
     */
    public String getName() {
        return "My Sound " + id;
    }
}
