/*
 * Room entity for one captured notification, holding its package, title, text, post time and an
 * auto-assigned id; isDeletedOne picks out the rows that stand for a deleted message.
 */
package com.evlevo.un_unsendit.Data;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * One saved notification. The service stores a deleted message as a row whose text is the notice below.
 */
@Entity
public class Message {
    /**
     * isDeletedOne compares the whole text with this exact string, so any change here must match
     * what the service writes and what the tests expect.
     */
    private static final String DELETED_NOTICE = "Some message from the above ones was deleted.";

    @PrimaryKey(autoGenerate = true)
    int id;
    String packageName;
    String title;
    String text;
    long time;

    public Message(String packageName, String title, String text, long time) {
        this.packageName = packageName;
        this.title = title;
        this.text = text;
        this.time = time;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public long getTime() {
        return time;
    }

    public boolean isDeletedOne() {
        return DELETED_NOTICE.equals(text);
    }
}
