/*
 * Shows WhatsApp messages captured into the shared Room database as a list, and lets the user
 * filter by chat title, copy or delete a single message, and pull or tap the reset button to
 * reload. Every load goes through AsyncWhatsapp, whose onPostExecute replaces the static
 * messageList and calls showAllMessages, which rebuilds the adapter and stops the refresh spinner.
 * Filtering narrows that same static list in memory without a query, so the reset button stays
 * visible until the next full reload hides it again. The database is opened in onCreate and closed
 * in onDestroy.
 */
package com.evlevo.un_unsendit;

import android.arch.persistence.room.Room;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevo.un_unsendit.Data.AppDatabase;
import com.evlevo.un_unsendit.Data.Constants;
import com.evlevo.un_unsendit.Data.Message;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link WhatsAppFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link WhatsAppFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WhatsAppFragment extends Fragment {
    Context context;
    ListView messageListView;
    View view;
    /**
     * Static, so it is shared by every instance of this fragment; it holds either the full
     * WhatsApp query result or a title-filtered subset of it, and the adapter is built directly
     * over this list.
     */
    public static List<Message> messageList;
    AppDatabase db;
    FloatingActionButton fab_reset;
    TabLayout tabLayout;
    private SwipyRefreshLayout swipeContainer;

    /**
     * Host activity callback, set in onAttach and cleared in onDetach, so onButtonPressed does
     * nothing while detached.
     */
    private OnFragmentInteractionListener mListener;

    public WhatsAppFragment() {
        // Required empty public constructor
    }

    public static WhatsAppFragment newInstance() {
        WhatsAppFragment fragment = new WhatsAppFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // Uses the same database name as the notification service, so both open the same Room
        // database the service writes captured messages into.
        db = Room.databaseBuilder(context, AppDatabase.class, "ununsend-db").build();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_whatsapp, container, false);
        messageListView = view.findViewById(R.id.messages_listview);
        messageListView.setDivider(null);
        messageListView.setDividerHeight(0);
        swipeContainer = view.findViewById(R.id.swipeContainer_mymessages);
        //Set the refreshing listener
        swipeContainer.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                //and runs the task for refreshing
                retrieveAllMessages();
            }
        });
        //setting refresh circle colors
        swipeContainer.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.colorPrimaryDark);
        //Initial refreshing
        swipeContainer.setRefreshing(true);
        // The spinner turned on above is only turned off in showAllMessages, once the first load
        // has finished.
        fab_reset = view.findViewById(R.id.fab_reset);
        fab_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retrieveAllMessages();
            }
        });

        //Start retrieving the messages
        retrieveAllMessages();





        //If app is opened from a notification, show a message prompting the user to share the app..
        if(getActivity().getIntent().getBooleanExtra("from_notification", false) == true) {

            // The from_notification extra is set by the service's deleted-message alert; each time
            // the view is created from such an intent, an analytics event is logged and the share
            // prompt is shown.
            Bundle params = new Bundle();
            params.putString("message_trapped", "");
            FirebaseAnalytics.getInstance(getContext()).logEvent("message_trapped", params); //Analytics


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setMessage(R.string.prompt_share_funny_on_fb);
            AlertDialog dialog = builder.create();
            dialog.show();
        }




        return view;
    }


    /**
     * Hides the reset button because the full list is about to replace any filter, then starts the
     * background load; the result arrives on the main thread through AsyncWhatsapp.onPostExecute.
     */
    public void retrieveAllMessages() {
        fab_reset.setVisibility(View.GONE);
        new AsyncWhatsapp().execute();

    }

    /**
     * Keeps only messages whose title equals the given one ignoring case, so tapping a row titled
     * "Work" also keeps "work" and "WORK" rows. The filtered list overwrites the static
     * messageList, so a second filter works on the already filtered set; only retrieveAllMessages
     * restores everything, which is why the reset button is shown here.
     */
    public void retriveMessagesWithTitle(String title) {
        fab_reset.setVisibility(View.VISIBLE);
        List<Message> temp = new ArrayList<>();
        for(int i = 0;i < messageList.size() ;i++) {
            if(messageList.get(i).getTitle().equalsIgnoreCase(title)) {
                temp.add(messageList.get(i));
            }
        }

        messageList = temp;


        showAllMessages();

    }


    /**
     * Runs the WhatsApp query off the main thread, since Room rejects main-thread queries by
     * default, and hands the list back on the main thread.
     */
    public class AsyncWhatsapp extends AsyncTask<Void, Void, List<Message>> {
        @Override
        protected List<Message> doInBackground(Void ...voids) {
            List<Message> messages = db.messageDao().getAllWhatsapp();
            return messages;
        }


        protected void onPostExecute(List<Message> messages) {
            // Stored in the static field so later filtering and the adapter both see the new
            // result.
            WhatsAppFragment.messageList = messages;
            showAllMessages();
        }
    }

    /**
     * Creates a new adapter from messageList on every call instead of updating the old one, fades
     * the background in, scrolls to the last row and stops the refresh spinner started by a pull
     * or by onCreateView.
     */
    private void showAllMessages() {

        ((ImageView) view.findViewById(R.id.background_imgview)).setImageResource(R.drawable.whatsapp_background);
        ((ImageView) view.findViewById(R.id.background_imgview)).startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));

        ((ListView) view.findViewById(R.id.messages_listview)).setAdapter(new ArrayAdapter<Message>(context, R.layout.list_item_msg_whatsapp, messageList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Listeners are set again on every getView call, so a recycled row always acts on
                // the message it currently shows.
                Message message = getItem(position);
                if(convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_msg_whatsapp, null);
                }
                convertView.setLongClickable(true);
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        // Long press opens a bottom sheet with the full title, text and
                        // long-format time of this row's message.
                        View view = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet, null);
                        ((TextView) view.findViewById(R.id.tv_message_title)).setText(message.getTitle());
                        ((TextView) view.findViewById(R.id.tv_message_body)).setText(message.getText());
                        ((TextView) view.findViewById(R.id.tv_message_time)).setText(new DateTime(message.getTime()).toString(DateTimeFormat.fullDateTime()));


                        final DialogPlus dialog = DialogPlus.newDialog(context)
                                .setContentHolder(new ViewHolder(view))
                                .setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(DialogPlus dialog, View view) {
                                        // The DAO delete runs on a plain thread to stay off the
                                        // main thread; the toast and the reload have to run on the
                                        // main thread, so they are posted back through a
                                        // main-looper Handler.
                                        if(view.getId() == R.id.btn_delete) {
                                            (new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    db.messageDao().delete(message);
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(context, "Message deleted", Toast.LENGTH_SHORT).show();
                                                            // Reloads through AsyncWhatsapp directly instead of
                                                            // retrieveAllMessages, so the reset button's
                                                            // visibility is left as it was.
                                                            new AsyncWhatsapp().execute();
                                                        }
                                                    });
                                                }
                                            })).start();
                                        } else if(view.getId() == R.id.btn_copy) {
                                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                            // Builds the copied text from four lines; for example,
                                            // text "hi" in chat "Work" becomes "hi", "in chat
                                            // Work", "at " plus the short date-time, and
                                            // "Un-unsend It".
                                            ClipData clip = ClipData.newPlainText("simple text",message.getText() + "\nin chat " + message.getTitle() +
                                                    "\nat "+ new DateTime(message.getTime()).toString(DateTimeFormat.shortDateTime())+ "\nUn-unsend It");
                                            clipboard.setPrimaryClip(clip);
                                            Toast.makeText(getContext(), "Message copied", Toast.LENGTH_SHORT).show();
                                        }
                                        // Any click inside the sheet closes it, whether or not it
                                        // was one of the two buttons.
                                        dialog.dismiss();
                                    }
                                })
                                .setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                                .setExpanded(true)
                                .create();

                        dialog.show();

                        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        // Returning true consumes the long press, so the row's click listener,
                        // which would filter by title, does not fire as well.
                        vibrator.vibrate(30);
                        return true;
                    }
                });

                ((TextView)convertView.findViewById(R.id.title)).setText(message.getTitle());
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        retriveMessagesWithTitle(message.getTitle());
                    }
                });
                ((TextView)convertView.findViewById(R.id.title)).setTextColor(getRandomColor(message.getTitle()));
                ((TextView)convertView.findViewById(R.id.text)).setText(message.getText());
                ((TextView)convertView.findViewById(R.id.time)).setText(new DateTime(message.getTime()).toString(DateTimeFormat.shortDateTime()));
                // The overlay is hidden explicitly in the else branch because a recycled row may
                // still be showing it from an earlier message.
                if(message.isDeletedOne())
                    convertView.findViewById(R.id.overley).setVisibility(View.VISIBLE);
                else
                    convertView.findViewById(R.id.overley).setVisibility(View.GONE);
                return convertView;
            }
        });
        ((ListView) view.findViewById(R.id.messages_listview)).setEmptyView(view.findViewById(R.id.emptyElement));
        // Jumps to the last row of the list once the adapter is set.
        messageListView.setSelection(messageList.size() -1);

        swipeContainer.setRefreshing(false);
    }

    /**
     * Gives each title a fixed color from Constants.colors, because the same string always has the
     * same hashCode. The remainder is negative for negative hashes, so it is negated: a hashCode
     * of -7 with 5 colors gives -7 % 5 = -2, which becomes index 2.
     */
    public int getRandomColor(String s){
        int index = s.hashCode() % Constants.colors.length;
        if(index < 0) {
            index = -1 * index;
        }
        return Constants.colors[index];
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface, or attaching fails with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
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
    public void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate.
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
