/*
 * Robolectric tests that post notifications straight into the listener service and check which
 * rows reach the database and in what form. post wraps a title and text in a StatusBarNotification
 * for a given package. Reads go through Rows and are polled, because the service stores rows off
 * the main thread.
 */
package com.evlevo.un_unsendit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.evlevo.un_unsendit.Data.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    /**
     * JUnit builds a new test object for each test, so each test gets a freshly created service.
     */
    notificationservice99 service = Robolectric.setupService(notificationservice99.class);

    void post(String packageName, String title, String text) {
        Notification notification = new Notification.Builder(service).setContentTitle(title).setContentText(text).build();
        // Every post uses id 1 and no tag; only the package, title and text change between posts.
        service.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 0, 0, 0,
                notification, Process.myUserHandle(), 0));
    }

    static String row(Message message) {
        return message.getPackageName() + "|" + message.getTitle() + "|" + message.getText();
    }

    @Test
    public void whatsAppAndInstagramMessagesAreStoredForTheirOwnLists() {
        // The trailing message count is cut from WhatsApp titles, leaving "Anna".
        post("com.whatsapp", "Anna (2 messages)", "hi");
        post("com.instagram.android", "bob", "hello");
        post("com.whatsapp", null, "no title");
        Rows.waitFor(() -> Rows.all().size() == 3);

        List<Message> whatsapp = Rows.with(db -> db.messageDao().getAllWhatsapp());
        assertEquals(2, whatsapp.size());
        assertEquals("com.whatsapp|Anna|hi", row(whatsapp.get(0)));
        // A missing title is stored as an empty string.
        assertEquals("com.whatsapp||no title", row(whatsapp.get(1)));
        assertTrue(whatsapp.get(0).getTime() > 0);
        List<Message> insta = Rows.with(db -> db.messageDao().getAllInsta());
        assertEquals(1, insta.size());
        assertEquals("com.instagram.android|bob|hello", row(insta.get(0)));
    }

    @Test
    public void summariesAndEmptyNotificationsAreSkipped() {
        // Three posts are skipped: a title equal to the app name, a text counting new messages,
        // and a null text; only the last post is stored.
        post("com.whatsapp", "WhatsApp", "hi");
        post("com.whatsapp", "Anna", "3 new messages");
        post("com.whatsapp", "Anna", null);
        post("com.whatsapp", "Anna", "kept");
        Rows.waitFor(() -> Rows.all().size() == 1);
        assertEquals("com.whatsapp|Anna|kept", row(Rows.all().get(0)));
    }

    @Test
    public void otherAppsAreStoredAsPosted() {
        // Packages other than WhatsApp and Instagram keep their title unchanged, count included.
        post("org.example.mail", "Inbox (2 messages)", "Lunch?");
        Rows.waitFor(() -> Rows.all().size() == 1);
        assertEquals("org.example.mail|Inbox (2 messages)|Lunch?", row(Rows.all().get(0)));
    }

    @Test
    public void deletedMessageStoresNoticeAndNotifies() {
        // The app's deleted-message text is replaced by the notice that isDeletedOne recognises.
        post("com.whatsapp", "Anna", "This message was deleted");
        Rows.waitFor(() -> Rows.all().size() == 1);
        Message notice = Rows.all().get(0);
        assertTrue(notice.isDeletedOne());
        assertEquals("Some message from the above ones was deleted.", notice.getText());

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service also posts its own alert under id 5698, which opens MainActivity with
        // from_notification set.
        Notification shown = shadowOf(manager).getNotification(5698);
        assertEquals("A message was deleted", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent intent = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("from_notification", false));
    }
}
