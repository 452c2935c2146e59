/*
 * Shows the notifications page of the inbox. It keeps its own list, filled from the host
 * activity's shared messages with only the content-approval and content-posted types, and feeds
 * that list to an InboxAdapter. onCreateView creates the list view and adapter and fills them at
 * once; refreshList repeats the filtering when the host's messages change. The host must be an
 * InboxMessageActivity, since refreshList casts to it.
 */
package in.priravex.app.inbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import in.priravex.app.R;
import in.priravex.app.inbox.adapters.InboxAdapter;
import in.priravex.app.inbox.models.PriravexNotification;
import in.priravex.app.inbox.models.Inbox;
import in.priravex.app.inbox.widget.UpdateFragment;

import java.util.ArrayList;

public class NotificationFragment extends Fragment implements UpdateFragment {
    public static final String ARG_PAGE = "ARG_PAGE";
    private ListView msgListView;
    private Context context;
    private InboxAdapter inboxAdapter;
    protected String prefs = "Prefs";
    /**
     * The adapter is built over this exact list object, so refreshList clears and refills it in
     * place rather than assigning a new list.
     */
    private ArrayList<PriravexNotification> messages = new ArrayList<>();
    private String tag = "NotificationFragment";


    public static NotificationFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        NotificationFragment fragment = new NotificationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(tag, "onCreateView");
        View view = inflater.inflate(R.layout.message_list, container, false);
        msgListView = (ListView) view.findViewById(R.id.msgListView);
        context = getActivity();
        Typeface robotoreg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/robotoreg.ttf");
        inboxAdapter = new InboxAdapter(messages, robotoreg, context);
        msgListView.setAdapter(inboxAdapter);
        refreshList(getActivity());
        return view;
    }

    /**
     * Reads the "Prefs" shared preferences and returns an empty string when the key is missing;
     * valid only after onCreateView has set context.
     */
    public String getSavedString(String name) {
        SharedPreferences prefs = context.getSharedPreferences(this.prefs, Context.MODE_PRIVATE);
        return prefs.getString(name, "");
    }

    @Override
    public void refreshList(Context context) {

        InboxMessageActivity inboxMessageActivity = (InboxMessageActivity) context;
        // Rebuilt from scratch on each call, so only the host's current messages with one of the
        // two notification types remain; the match is exact and case-sensitive.
        messages.clear();
        for (PriravexNotification m : inboxMessageActivity.getMessages()) {
            Inbox inbox = m.getInbox();
            if (inbox.getInboxType().equals("Notification_Approval_Content") ||
                    inbox.getInboxType().equals("Notification_Posted_Content")) {
                messages.add(m);
            }
        }

        inboxAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.v(tag, "onHiddenChanged");
    }

}
