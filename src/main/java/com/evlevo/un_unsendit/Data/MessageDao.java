/*
 * Room DAO over the Message table: it inserts, deletes, wipes the whole table, and reads either
 * every row or one app's rows in time order.
 */
package com.evlevo.un_unsendit.Data;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.List;

/**
 * Every list comes oldest first, so the fragments scroll to the newest row at the end.
 */
@Dao
public abstract class MessageDao {
    @Insert
    public abstract void insertAll(Message... messages);

    /**
     * Rows with the same time fall back to id, which grows with each insert, so ties keep their
     * insertion order.
     */
    @Query("SELECT * FROM Message ORDER BY time, id")
    public abstract List<Message> getAll();

    /**
     * This query is package-private; callers use the WhatsApp and Instagram wrappers below, which
     * fix the package name.
     */
    @Query("SELECT * FROM Message WHERE packageName = :packageName ORDER BY time, id")
    abstract List<Message> getAllWithPackage(String packageName);

    public List<Message> getAllWhatsapp() {
        return getAllWithPackage(Constants.PACKAGE_WHATSAPP);
    }

    public List<Message> getAllInsta() {
        return getAllWithPackage(Constants.PACKAGE_INSTA);
    }

    @Delete
    public abstract void delete(Message message);

    @Query("DELETE FROM Message")
    public abstract void nukeTable();
}
