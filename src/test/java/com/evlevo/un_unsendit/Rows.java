/*
 * Test helpers over the app's Room database file. Each call builds a database handle, runs the
 * work on one background thread and blocks for the result. waitFor polls a condition while
 * draining the main looper.
 */
package com.evlevo.un_unsendit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.persistence.room.Room;
import android.os.Looper;

import com.evlevo.un_unsendit.Data.AppDatabase;
import com.evlevo.un_unsendit.Data.Message;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** The app's own database, read and written off the main thread as Room requires, and a wait for the app's threads. */
class Rows {
    static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

    /**
     * Any failure, including one thrown by the work itself, surfaces as an AssertionError that
     * fails the test.
     */
    static <T> T with(Function<AppDatabase, T> work) {
        AppDatabase db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class, "ununsend-db").build();
        Callable<T> call = () -> work.apply(db);
        try {
            return BACKGROUND.submit(call).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static List<Message> all() {
        return with(db -> db.messageDao().getAll());
    }

    static void insert(Message... messages) {
        with(db -> {
            db.messageDao().insertAll(messages);
            // insertAll returns nothing, but the Function must still return a value.
            return null;
        });
    }

    /** Runs the main looper until the condition holds, for up to five seconds. */
    static void waitFor(BooleanSupplier condition) {
        // 200 tries of 25 ms each give the five-second bound.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Idling runs queued main-thread work, so results posted by the app's background
            // threads are delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
