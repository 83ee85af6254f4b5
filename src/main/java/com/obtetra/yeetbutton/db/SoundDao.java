/*
 * Room queries for saved recordings. Both reads order by id, so the oldest recording comes first
 * and the newest last.
 */
package com.obtetra.yeetbutton.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface SoundDao {
    @Insert
    void insertSound(Sounds sound);

    @Delete
    void deleteSound(Sounds sound);

    @Query("SELECT * FROM Sounds ORDER BY id")
    List<Sounds> getSounds();

    /**
     * Same rows as getSounds, but observed, and emitted again when the table changes.
     */
    @Query("SELECT * FROM Sounds ORDER BY id")
    LiveData<List<Sounds>> getLiveSounds();

    @Query("SELECT COUNT(*) FROM Sounds")
    int totalRecords();
}
