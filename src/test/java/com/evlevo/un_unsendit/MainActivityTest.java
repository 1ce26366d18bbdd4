/*
 * Robolectric tests that drive MainActivity through launching, listing and filtering rows, the
 * long-press sheet, the settings, and a launch from a notification. Helpers seed the shared
 * database through Rows and switch pages by their index in the activity's tabs. They read list
 * rows back from each fragment's adapter, polling the main looper because rows load off the main
 * thread.
 */
package com.evlevo.un_unsendit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evlevo.un_unsendit.Data.Message;
import com.evlevo.un_unsendit.Data.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Must equal the notice text in Message so that the seeded rows count as deleted ones.
     */
    static final String DELETED = "Some message from the above ones was deleted.";

    static MainActivity start(Intent intent) {
        // setup runs the activity through create, start and resume; a null intent stands for a
        // plain launch.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void idle() {
        // Advancing the clock by a second also runs delayed callbacks such as the long-press
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Finds the page in the activity's current tabs, so the result depends on the More setting,
     * then returns the fragment the pager added; if the page is absent, it throws.
     */
    static <T extends Fragment> T show(MainActivity activity, Class<T> page) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(activity.tabs.indexOf(page));
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return page.cast(fragment);
            }
        }
        throw new AssertionError(page + " is not shown");
    }

    static String tabs(MainActivity activity) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText());
        }
        return titles.toString();
    }

    /** The texts of the rows that the fragment's list shows. */
    static List<String> shown(Fragment fragment) {
        ListAdapter adapter = ((ListView) fragment.getView().findViewById(R.id.messages_listview)).getAdapter();
        List<String> texts = new ArrayList<>();
        // A list that has no adapter yet reads as empty instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            texts.add(((Message) adapter.getItem(i)).getText());
        }
        return texts;
    }

    static List<String> texts(Fragment fragment, int count) {
        // Rows arrive from a background load, so the count is polled before the texts are read.
        Rows.waitFor(() -> shown(fragment).size() == count);
        return shown(fragment);
    }

    static View row(Fragment fragment, int position) {
        ListView list = (ListView) fragment.getView().findViewById(R.id.messages_listview);
        // Idling first lets the list lay out its children; getChildAt counts from the first
        // visible row, hence the offset.
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Holds a finger on the row until the long press fires, then lifts it. */
    static void longPress(View row) {
        long down = SystemClock.uptimeMillis();
        // Both events share the same down time, so the view treats them as one gesture; the idle
        // between them outlasts the long-press delay.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    static int fab(Fragment fragment, int id) {
        return fragment.getView().findViewById(id).getVisibility();
    }

    static void seed() {
        // The rows are inserted out of time order; read back by time they come as a1 at 1000, i1
        // at 2000, b1 at 3000, Anna's deleted notice at 4000 and m1 at 5000.
        Rows.insert(new Message("com.whatsapp", "Bob", "b1", 3000), new Message("com.whatsapp", "Anna", "a1", 1000),
                new Message("com.instagram.android", "insta", "i1", 2000),
                new Message("com.whatsapp", "Anna", DELETED, 4000), new Message("org.example.mail", "Inbox", "m1", 5000));
    }

    @Test
    public void launchShowsTabsAndMoreFollowsTheSetting() {
        MainActivity activity = start(null);
        // The other-apps setting defaults to false, so More is absent at launch.
        assertEquals("[WhatsApp, Instagram, Settings]", tabs(activity));

        View includeOtherApps = show(activity, SettingsFragment.class).getView().findViewById(R.id.settings_include_otherapps);
        // Each click on the toggle flips the setting and the tab bar follows, first adding More
        // before Settings and then removing it.
        includeOtherApps.performClick();
        idle();
        assertEquals("[WhatsApp, Instagram, More, Settings]", tabs(activity));
        includeOtherApps.performClick();
        idle();
        assertEquals("[WhatsApp, Instagram, Settings]", tabs(activity));
    }

    @Test
    public void whatsAppTabListsChatsAndFiltersOneChat() {
        seed();
        WhatsAppFragment whatsapp = show(start(null), WhatsAppFragment.class);
        // Only the three com.whatsapp rows appear, oldest first.
        assertEquals("[a1, b1, " + DELETED + "]", texts(whatsapp, 3).toString());
        assertEquals(View.GONE, row(whatsapp, 0).findViewById(R.id.overley).getVisibility());
        // Only the row holding the deleted notice shows its overlay.
        assertEquals(View.VISIBLE, row(whatsapp, 2).findViewById(R.id.overley).getVisibility());
        longPress(row(whatsapp, 0));
        // A long press does not filter the list, so the reset button stays hidden.
        assertEquals(View.GONE, fab(whatsapp, R.id.fab_reset));

        // Clicking Anna's notice narrows the list to her chat, dropping Bob's b1, and reveals the
        // reset button.
        row(whatsapp, 2).performClick();
        assertEquals("[a1, " + DELETED + "]", texts(whatsapp, 2).toString());
        assertEquals(View.VISIBLE, fab(whatsapp, R.id.fab_reset));
        whatsapp.getView().findViewById(R.id.fab_reset).performClick();
        // Reset brings back all three rows and hides the button again.
        assertEquals(3, texts(whatsapp, 3).size());
        assertEquals(View.GONE, fab(whatsapp, R.id.fab_reset));
    }

    @Test
    public void instagramAndMoreTabsListTheirRows() {
        seed();
        // The setting is saved before start so that the More tab exists when the pager is built.
        Preferences.saveOtherAppsIncluded(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = start(null);
        assertEquals("[i1]", texts(show(activity, InstaFragment.class), 1).toString());

        MoreFragment more = show(activity, MoreFragment.class);
        // More lists every app's rows, including the mail row whose package belongs to neither
        // list.
        assertEquals("[a1, i1, b1, " + DELETED + ", m1]", texts(more, 5).toString());
        longPress(row(more, 3));
        assertEquals(View.GONE, fab(more, R.id.fab_reset_more));
        row(more, 3).performClick();
        // Clicking the WhatsApp notice in More keeps all three com.whatsapp rows, Bob's included,
        // so here the filter follows the row's app rather than its chat.
        assertEquals("[a1, b1, " + DELETED + "]", texts(more, 3).toString());
        assertEquals(View.VISIBLE, fab(more, R.id.fab_reset_more));
        more.getView().findViewById(R.id.fab_reset_more).performClick();
        assertEquals(5, texts(more, 5).size());
    }

    @Test
    public void longPressSheetCopiesAndDeletes() {
        Preferences.saveOtherAppsIncluded(RuntimeEnvironment.getApplication(), true);
        Rows.insert(new Message("com.whatsapp", "Anna", "w", 1000), new Message("com.instagram.android", "insta", "i", 2000),
                new Message("org.example.mail", "Inbox", "m", 3000));
        MainActivity activity = start(null);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // More is first: its list is loaded once, when its view is made.
        List<Class<? extends Fragment>> pages = Arrays.asList(MoreFragment.class, WhatsAppFragment.class, InstaFragment.class);
        for (int i = 0; i < pages.size(); i++) {
            // Each text lines up with its page and is the row that page is expected to show.
            String text = new String[] {"m", "w", "i"}[i];
            Fragment fragment = show(activity, pages.get(i));
            Rows.waitFor(() -> shown(fragment).contains(text));
            // The position is looked up rather than fixed, since More lists all three rows.
            int position = shown(fragment).indexOf(text);

            // A long click opens the sheet, whose body shows the pressed row's text.
            row(fragment, position).performLongClick();
            idle();
            assertEquals(text, ((TextView) activity.findViewById(R.id.tv_message_body)).getText().toString());
            activity.findViewById(R.id.btn_copy).performClick();
            idle();
            // The check uses contains, so the copied clip may hold more than the bare text.
            assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(text));

            // The sheet is opened again on the same row, this time to delete it.
            row(fragment, position).performLongClick();
            idle();
            activity.findViewById(R.id.btn_delete).performClick();
            Rows.waitFor(() -> !shown(fragment).contains(text));
        }
        // Each page deleted its own row, which leaves the database empty.
        assertEquals(0, Rows.all().size());
    }

    @Test
    public void settingsSaveDaysDeleteAllAndOpenLinks() {
        Rows.insert(new Message("com.whatsapp", "Anna", "hi", 1000));
        MainActivity activity = start(null);
        View settings = show(activity, SettingsFragment.class).getView();
        ((Spinner) settings.findViewById(R.id.settings_backup_days)).setSelection(1);
        idle();
        assertEquals(7, Preferences.getSettingBackUpDays(activity));
        View again = show(start(null), SettingsFragment.class).getView();
        assertEquals(1, ((Spinner) again.findViewById(R.id.settings_backup_days)).getSelectedItemPosition());

        // Delete-all asks for confirmation first; only the dialog's positive button empties the
        // table.
        settings.findViewById(R.id.delete_complete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Rows.waitFor(() -> Rows.all().isEmpty());

        settings.findViewById(R.id.btn_rate_this_app).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The store link carries this app's package id.
        assertEquals("market://details?id=com.evlevo.un_unsendit", rate.getDataString());
        settings.findViewById(R.id.btn_go_to_notification_log).performClick();
        Intent log = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, log.getAction());
        // Only the scheme of the notification-log link is checked.
        assertTrue(log.getDataString().startsWith("https://"));
    }

    @Test
    public void openedFromNotificationShowsWhatsAppAndPrompt() {
        // from_notification is the same extra that the service puts on its own notification's
        // intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("from_notification", true);
        MainActivity activity = start(intent);
        idle();
        // WhatsApp, at position 0, stays current, and the share prompt is the latest dialog.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(activity.getString(R.string.prompt_share_funny_on_fb),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
    }
}
