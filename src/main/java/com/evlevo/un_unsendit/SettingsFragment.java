/*
 * Builds the settings screen: a spinner that stores a backup period of 1, 7 or 30 through
 * Preferences, a switch for including other apps, buttons that open system settings or a link in a
 * Custom Tab, and a confirmed wipe of all stored messages. Most of these actions first report an
 * int action code to the host through OnFragmentInteractionListener, which onAttach requires the
 * host activity to implement. The Room handle opened in onCreateView is used only by the wipe
 * thread and is closed in onDestroyView.
 */
package com.evlevo.un_unsendit;

import android.arch.persistence.room.Room;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevo.un_unsendit.Data.AppDatabase;
import com.evlevo.un_unsendit.Data.Constants;
import com.evlevo.un_unsendit.Data.Preferences;

public class SettingsFragment extends Fragment {
   private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Set from the host in onAttach and cleared in onDetach; the click handlers call it without a
     * null check, so they rely on the fragment being attached.
     */
    private OnFragmentInteractionListener mListener;

    public SettingsFragment() {
        // Required empty public constructor
    }

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    View view;
    /**
     * Room handle for this view, used only by the delete-all thread.
     */
    AppDatabase db;
    Spinner spinnerBackUpDays;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Opened for each new view and closed in onDestroyView.
        db = Room.databaseBuilder(getActivity().getApplicationContext(),
                AppDatabase.class, "ununsend-db").build();


        spinnerBackUpDays = view.findViewById(R.id.settings_backup_days);

        // Entries come from a string-array resource; the code below treats positions 0, 1 and 2 as
        // 1, 7 and 30.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.settings_backup_days_array, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerBackUpDays.setAdapter(adapter);
        // Maps the stored period to a position: 1 gives 0, 7 gives 1, and any other value, 30
        // included, gives 2, so a stored 14 would show the third entry.
        int temp = Preferences.getSettingBackUpDays(getContext());
        if (temp == 1) {
            spinnerBackUpDays.setSelection(0);
        } else if (temp == 7) {
            spinnerBackUpDays.setSelection(1);
        } else {
            spinnerBackUpDays.setSelection(2);
        }

        spinnerBackUpDays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int pos, long id) {
                // Inverse of the mapping above. Position 2 saves 30, so a stored value other than
                // 1 or 7 becomes 30 once the third entry is selected.
                if (pos == 0){
                    Preferences.saveSettingBackUpDays(getContext(), 1);
                }
                else if (pos == 1) {
                    Preferences.saveSettingBackUpDays(getContext(), 7);
                }
                else if (pos == 2) {
                    Preferences.saveSettingBackUpDays(getContext(), 30);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        ((Switch) view.findViewById(R.id.settings_include_otherapps)).setChecked(Preferences.getOtherAppsIncluded(getContext()));
        ((Switch) view.findViewById(R.id.settings_include_otherapps)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves first, then sends ACTION_SETTING_MORE_ENABLED to the host for both on and
                // off.
                Preferences.saveOtherAppsIncluded(getContext(), isChecked);
                mListener.onFragmentInteraction(Constants.ACTION_SETTING_MORE_ENABLED);
            }
        });

        view.findViewById(R.id.btn_rate_this_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the literal code 6515; unlike the other handlers it does not take its
                // code from Constants.
                mListener.onFragmentInteraction(6515);
            }
        });

        // Each "%" in the string resource becomes a line break, so "a%b" shows as two lines.
        String text = getString(R.string.message_info).replaceAll("%", "\n");
        ((TextView) view.findViewById(R.id.tv_important)).setText(text);

        view.findViewById(R.id.tv_fix_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFragmentInteraction(Constants.ACTION_SETTING_FIX_APP);
                Toast.makeText(getContext(), "If you feel like app is not working. Just give it notification access again.", Toast.LENGTH_LONG).show();
                // Opens the system notification-access screen; FLAG_ACTIVITY_NEW_TASK starts it in
                // its own task.
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.btn_go_to_notification_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFragmentInteraction(Constants.ACTION_SETTING_URL);
                visitLink("https://www.makeuseof.com/tag/how-to-view-notification-history-android/");
            }
        });


        view.findViewById(R.id.btn_go_to_battery_optimization).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The data URI names this app's package. Any exception from the launch is
                    // caught and answered with a toast instead of a crash.
                    Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                    intent.setData(Uri.parse("package:com.evlevo.un_unsendit"));
                    startActivity(intent);

                } catch (Exception e){
                    Toast.makeText(getContext(), "Nevermind.. It's good...", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });


        view.findViewById(R.id.btn_follow_insta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFragmentInteraction(Constants.ACTION_SETTING_TO_SOCIAL);
                visitLink("https://social.example/app.developer/");
            }
        });


        view.findViewById(R.id.delete_complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wipe needs confirmation; only the positive button deletes anything.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Read on the main thread before the worker starts, so the posted toast
                        // has this Context even if getContext would later return null.
                        final Context context = getContext();
                        new Thread(new Runnable() {
                            public void run() {
                                // Runs on its own thread because Room rejects database access on
                                // the main thread.
                                db.messageDao().nukeTable();
                                // The Toast is posted to the main thread, whose Looper runs.
                                // The message lists are not refreshed here.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(context, "All messages deleted", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }).start();
                    }
                });
                // Cancel only closes the dialog and leaves the data untouched.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setMessage(R.string.prompt_delete_all_really);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        return view;
    }

    /**
     * Opens the link in a Custom Tab with the accent-colored toolbar; it needs getActivity, so it
     * works only while the fragment is attached.
     */
    void visitLink(String link) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(getResources().getColor(R.color.colorAccent));
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(getActivity(), Uri.parse(link));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at once if the host lacks the listener, so the handlers above can rely on the
        // cast.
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
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the handle opened in onCreateView for this view.
        db.close();
    }

    /**
     * Actions are sent as plain int codes, unlike the Uri used by the list fragments' listener.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int action);
    }
}
