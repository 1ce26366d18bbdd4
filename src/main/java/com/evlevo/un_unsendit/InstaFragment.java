/*
 * Shows the stored messages returned by the DAO's getAllInsta query in a pull-to-refresh list,
 * with a long-press sheet for deleting or copying one message. onCreateView opens the Room
 * database, wires the refresh gesture and starts the first load. Each load runs the query on an
 * AsyncTask, stores the rows in the static messageList and then rebuilds the adapter on the main
 * thread through showAllMessages. Deletes run on a plain thread and post a reload back to the main
 * thread. The database handle is opened in onCreateView and closed in onDestroyView, so it is only
 * open between those two callbacks.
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

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class InstaFragment extends Fragment {

    /**
     * Set in onAttach from the host activity and cleared in onDetach; it uses WhatsAppFragment's
     * listener type, not the interface declared at the bottom of this class.
     */
    private WhatsAppFragment.OnFragmentInteractionListener mListener;
    /**
     * Captured once in onCreate and reused by the adapter, the sheet dialog and the toast posted
     * after a delete.
     */
    Context context;
    public InstaFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, so the new fragment carries no argument Bundle.
     */
    public static InstaFragment newInstance() {
        InstaFragment fragment = new InstaFragment();
        return fragment;
    }

    /**
     * Room handle for the current view; both the AsyncTask and the delete thread read it.
     */
    AppDatabase db;
    View view;
    ListView messageListView;
    private SwipyRefreshLayout swipeContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored here so that later callbacks, including ones posted from other threads, use this
        // Context instead of calling getContext again.
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_insta, container, false);

        // Built again on every onCreateView, so each recreated view gets its own database handle,
        // closed in onDestroyView.
        db = Room.databaseBuilder(getActivity().getApplicationContext(),
                AppDatabase.class, "ununsend-db").build();

        // The divider is cleared and its height set to zero, so rows sit flush against each other.
        messageListView = view.findViewById(R.id.messages_listview);
        messageListView.setDivider(null);
        messageListView.setDividerHeight(0);

        swipeContainer = view.findViewById(R.id.swipeContainer_mymessages);
        // Any pull direction runs a full requery, not just a redraw of the current list.
        swipeContainer.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                retrieveAllMessages();
            }
        });
        swipeContainer.setColorSchemeResources(R.color.colorAccent,
                R.color.colorPrimary,
                R.color.colorPrimaryDark);


        // The indicator is shown before the first load; showAllMessages hides it once rows arrive.
        swipeContainer.setRefreshing(true);
        retrieveAllMessages();
        return view;
    }

    /**
     * Returns at once; the rows reach messageList and the screen only later, in onPostExecute on
     * the main thread.
     */
    public void retrieveAllMessages() {
        new Async().execute();
    }
    /**
     * Inner, non-static class, so doInBackground can reach db and onPostExecute can call this
     * fragment's showAllMessages.
     */
    private class Async extends AsyncTask<Void, Void, List<Message>> {
        @Override
        protected List<Message> doInBackground(Void... params) {
            // Runs off the main thread because the builder does not allow main-thread queries,
            // which Room rejects by default.
            return db.messageDao().getAllInsta();
        }

        @Override
        protected void onPostExecute(List<Message> results) {
            // Replaces the whole list; rows from earlier loads are not merged in.
            messageList = results;
            showAllMessages();
        }
    }

    /**
     * Static, so it is shared by every instance of this class and outlives view recreation; each
     * load overwrites it.
     */
    public static List<Message> messageList;


    /**
     * Builds a new adapter over messageList on each call instead of notifying the old one.
     */
    private void showAllMessages() {
        swipeContainer.setRefreshing(true);
        ArrayAdapter<Message> adapter = new ArrayAdapter<Message>(context, R.layout.list_item_msg_whatsapp, messageList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final Message message = getItem(position);
                // A recycled row keeps its inflated layout, but its text, time and long-press
                // listener are rebound on every call, so a reused view shows and acts on the
                // current message.
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_msg_insta, null);
                }

                TextView text = convertView.findViewById(R.id.text);
                text.setText(message.getText());
                TextView time = convertView.findViewById(R.id.time);
                // The stored time is wrapped in a Joda DateTime and printed in the locale's short
                // date-time style.
                time.setText(new DateTime(message.getTime()).toString(DateTimeFormat.shortDateTime()));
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
                                        // the view id picks the action, and any other id only
                                        // closes the sheet.
                                        if (v.getId() == R.id.btn_delete) {
                                            // Room rejects database access on the main thread, so
                                            // the delete runs on its own thread.
                                            new Thread(new Runnable() {
                                                public void run() {
                                                    db.messageDao().delete(message);
                                                    // The Toast and the reload are posted to the main
                                                    // thread, whose Looper runs.
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        public void run() {
                                                            Toast.makeText(context, "Message deleted", Toast.LENGTH_SHORT).show();
                                                            // Requeries, so the deleted row disappears when the
                                                            // adapter is rebuilt from the new result.
                                                            retrieveAllMessages();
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

                        // Returns false, so the long press is not reported as consumed.
                        return false;
                    }
                });


                return convertView;
            }
        };
        ((ListView) view.findViewById(R.id.messages_listview)).setAdapter(adapter);
        ((ListView) view.findViewById(R.id.messages_listview)).setEmptyView(view.findViewById(R.id.emptyElement));
        // Scrolls to the last row; with 5 messages that is index 4.
        messageListView.setSelection(messageList.size() - 1);
        // Clears the indicator that was turned on at the start of this method.
        swipeContainer.setRefreshing(false);
    }
    /**
     * Forwards to the host only while attached; mListener is null before onAttach and after
     * onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws a RuntimeException at once if the host does not implement the listener, so later
        // calls can rely on the cast.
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
        // Pairs with the builder call in onCreateView: each view lifecycle opens one handle and
        // closes it.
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
