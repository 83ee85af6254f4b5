/*
 * Room database over the Sounds table, handed out as one lazily built instance per process.
 */
package com.obtetra.yeetbutton.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's one database. Main-thread queries are allowed, because the recorder dialog and the
 * main screen query it directly.
 */
@Database(entities = {Sounds.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;

    public abstract SoundDao soundDao();

    // Synchronized so two threads cannot each build a database. The application context is used,
    // so the instance holds no activity.
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "sounds.db")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
