/*
 * Declares the Room database holding Message rows at version 1 and hands out its MessageDao for
 * every query.
 */
package com.evlevo.un_unsendit.Data;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

@Database(entities = {Message.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract MessageDao messageDao();
}
