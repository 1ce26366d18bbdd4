/*
 * Lists every message returned by the DAO's getAll query, showing package name, title, text and
 * time, and lets a tap narrow the list to one package. Each load runs the query on an AsyncTask
 * into the static messageList, after which showAllMessages rebuilds the adapter. Filtering
 * replaces messageList with the matching rows already in memory. The reset button appears only
 * while a filter is on, and it runs a fresh query that restores the full list. A long press opens
 * a sheet for deleting or copying a message; deletes run on a thread and post a reload. The Room
 * handle lives from onCreateView to onDestroyView.
 */
package com.evlevo.un_unsendit;

import android.arch.persistence.room.Room;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevo.un_unsendit.Data.AppDatabase;
import com.evlevo.un_unsendit.Data.Message;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class MoreFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; it is typed with WhatsAppFragment's listener
     * interface, not the one declared in this class.
     */
    private WhatsAppFragment.OnFragmentInteractionListener mListener;
    Context context;
    public MoreFragment() {
        // Required empty public constructor
    }

    public static MoreFragment newInstance() {
        MoreFragment fragment = new MoreFragment();
        return fragment;
    }

    AppDatabase db;
    View view;
    ListView messageListView;
    /**
     * Visible only while a package filter is active; each full load through retrieveAllMessages
     * hides it again.
     */
    private FloatingActionButton fab_reset;
    private SwipyRefreshLayout swipeContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured once here for the adapter, the dialogs and the toast posted from the delete
        // thread.
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_more, container, false);

        // Opened for each new view and closed in onDestroyView, as in InstaFragment.
        db = Room.databaseBuilder(getActivity().getApplicationContext(),
                AppDatabase.class, "ununsend-db").build();

        messageListView = view.findViewById(R.id.messages_listview);
        messageListView.setDivider(null);
        messageListView.setDividerHeight(0);

        swipeContainer = view.findViewById(R.id.swipeContainer_mymessages);
        // Pulling only redraws the current messageList, so a filtered list stays filtered and no
        // new rows are fetched; the reset button is the way to requery.
        swipeContainer.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                showAllMessages();
            }
        });
        swipeContainer.setColorSchemeResources(R.color.colorAccent,
                R.color.colorPrimary,
                R.color.colorPrimaryDark);

        fab_reset = view.findViewById(R.id.fab_reset_more);
        // Reset runs a full requery, which drops the package filter.
        fab_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retrieveAllMessages();
            }
        });

        // The indicator is shown before the first load; showAllMessages clears it when the rows
        // arrive.
        swipeContainer.setRefreshing(true);
        retrieveAllMessages();
        return view;
    }

    public void retrieveAllMessages() {
        // Hiding the button marks the list as unfiltered even before the query returns.
        fab_reset.setVisibility(View.GONE);
        new Async().execute();
    }
    /**
     * Keeps only the rows of packageName and shows the reset button, so the user can return
     * through retrieveAllMessages.
     */
    public void retriveMessagesWithPackage(String packageName) {
        // Shows the indicator at once, because showAllMessages clears it only at its end.
        swipeContainer.setRefreshing(true);
        fab_reset.setVisibility(View.VISIBLE);
        List<Message> temp = new ArrayList<>();
        // Filters the rows already in memory, so a second filter works on the result of the first.
        // If 3 of 10 rows belong to the tapped package, messageList shrinks to those 3.
        for (int i = 0; i < messageList.size(); i++) {
            // Calls equals on each row's package name, so every row needs a non-null one.
            if (messageList.get(i).getPackageName().equals(packageName)) {
                temp.add(messageList.get(i));
            }
        }
        // The list is replaced rather than edited, so the other rows stay gone until the next
        // query.
        messageList = temp;
        showAllMessages();
    }
    /**
     * Inner class, so it can use this fragment's db and call showAllMessages when the query
     * finishes.
     */
    private class Async extends AsyncTask<Void, Void, List<Message>> {
        @Override
        protected List<Message> doInBackground(Void... params) {
            // Runs off the main thread because the builder does not allow main-thread queries,
            // which Room rejects by default.
            return db.messageDao().getAll();
        }

        @Override
        protected void onPostExecute(List<Message> results) {
            // Overwrites any filtered list with the full result.
            messageList = results;
            showAllMessages();
        }
    }

    /**
     * Static, so it is shared across instances and view recreation; loads and filtering both
     * overwrite it.
     */
    public static List<Message> messageList;

    /**
     * Creates a new adapter over the current messageList each time rather than updating the old
     * one.
     */
    private void showAllMessages() {
        swipeContainer.setRefreshing(true);
        ArrayAdapter<Message> adapter = new ArrayAdapter<Message>(context, R.layout.list_item_msg_whatsapp, messageList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final Message message = getItem(position);
                // A recycled row keeps its layout, but every field and both listeners are rebound
                // below, so it reflects the current message.
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_msg_genaral, null);
                }

                TextView package_name = convertView.findViewById(R.id.package_name);
                package_name.setText(message.getPackageName());
                TextView title = convertView.findViewById(R.id.title);
                title.setText(message.getTitle());
                TextView text = convertView.findViewById(R.id.text);
                text.setText(message.getText());
                TextView time = convertView.findViewById(R.id.time);
                // The stored time goes through a Joda DateTime and is printed in the locale's
                // short date-time style.
                time.setText(new DateTime(message.getTime()).toString(DateTimeFormat.shortDateTime()));

                // A tap filters by this row's package. The listener is rebound on each getView, so
                // a recycled row filters by its current message.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        retriveMessagesWithPackage(message.getPackageName());
                    }
                });

                convertView.setLongClickable(true);
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The sheet content is inflated fresh for each long press and filled with
                        // the title, the body and the full date-time.
                        View myView = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet, null);
                        ((TextView) myView.findViewById(R.id.tv_message_title)).setText(message.getTitle());
                        ((TextView) myView.findViewById(R.id.tv_message_body)).setText(message.getText());
                        ((TextView) myView.findViewById(R.id.tv_message_time)).setText(new DateTime(message.getTime()).toString(DateTimeFormat.fullDateTime()));


                        DialogPlus dialog = DialogPlus.newDialog(context)
                                .setContentHolder(new ViewHolder(myView))
                                .setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(DialogPlus dialog, View v) {
                                        // One listener serves every clickable view in the sheet;
                                        // the id picks delete or copy, and any other id only
                                        // closes it.
                                        if (v.getId() == R.id.btn_delete) {
                                            // Room rejects database access on the main thread, so
                                            // the delete runs on its own thread.
                                            new Thread(new Runnable() {
                                                public void run() {
                                                    db.messageDao().delete(message);
                                                    // A Toast can't be shown without a running Looper,
                                                    // so it and the reload are posted to the main thread.
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        public void run() {
                                                            Toast.makeText(context, "Message deleted", Toast.LENGTH_SHORT).show();
                                                            // Starts the query directly instead of calling
                                                            // retrieveAllMessages, so the reset button keeps its
                                                            // visibility while the whole table reloads.
                                                            new Async().execute();
                                                        }
                                                    });
                                                }
                                            }).start();
                                        } else if (v.getId() == R.id.btn_copy) {
                                            ClipboardManager clipboard = (ClipboardManager)
                                                    getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                                            // The copied text has four lines: the title, the body,
                                            // "at" plus the short time, and a fixed closing line.
                                            ClipData clip = ClipData.newPlainText("ununsend",
                                                    message.getTitle() + "\n"
                                                            + message.getText()
                                                            + "\nat " + new DateTime(message.getTime()).toString(DateTimeFormat.shortDateTime())
                                                            + "\nUn-unsend It");
                                            clipboard.setPrimaryClip(clip);

                                            Toast.makeText(getContext(), "Message copied", Toast.LENGTH_SHORT).show();
                                        }
                                        // Runs after either branch, so any click inside the sheet
                                        // closes it.
                                        dialog.dismiss();
                                    }
                                })
                                .setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                                .setExpanded(true)  // This will enable the expand feature
                                .create();
                        // Shows the sheet, then a 30 ms vibration confirms the long press.
                        dialog.show();
                        ((Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);

                        // Consumes the long press, so releasing does not also fire the row's click
                        // listener.
                        return true;
                    }
                });


                return convertView;
            }
        };
        ((ListView) view.findViewById(R.id.messages_listview)).setAdapter(adapter);
        ((ListView) view.findViewById(R.id.messages_listview)).setEmptyView(view.findViewById(R.id.emptyElement));
        // Scrolls to the last row; with 4 messages that is index 3.
        messageListView.setSelection(messageList.size() - 1);
        // Clears the indicator that was set at the start of this method or by the filter.
        swipeContainer.setRefreshing(false);
    }


    /**
     * Forwards only while attached, since mListener is null outside onAttach and onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at once if the host lacks the listener, so later calls can rely on the cast.
        if (context instanceof WhatsAppFragment.OnFragmentInteractionListener) {
            mListener = (WhatsAppFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the handle opened in onCreateView for this view.
        db.close();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
