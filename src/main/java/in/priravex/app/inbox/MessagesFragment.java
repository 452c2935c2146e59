/*
 * Shows the unfiltered messages page. Its InboxAdapter is built directly over the host
 * InboxMessageActivity's shared list, so every message loaded into that list appears here.
 * refreshList points the local field at that same list and tells the adapter to redraw. The host
 * must be an InboxMessageActivity because of the casts.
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
import in.priravex.app.inbox.widget.UpdateFragment;

import java.util.ArrayList;

public class MessagesFragment extends Fragment implements UpdateFragment {
    public int mPage;
    private ListView msgListView;
    private Context context;
    private InboxAdapter inboxAdapter;
    private String tag = "MessagesFragment";
    protected String prefs = "Prefs";
    private ArrayList<PriravexNotification> messages = new ArrayList<>();

    public MessagesFragment() {
    }

    /**
     * Returns a fresh fragment without arguments; the page number is not stored.
     */
    public static MessagesFragment newInstance(int page) {
        return new MessagesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(tag, "onCreateView");
        View view = inflater.inflate(R.layout.message_list, container, false);
        msgListView = (ListView) view.findViewById(R.id.msgListView);
        context = getActivity();
        Typeface robotoreg = Typeface.createFromAsset(context.getAssets(), "fonts/robotoreg.ttf");
        // Because the adapter holds the host's list itself rather than a filtered copy, the host
        // refilling that list and then notifying is enough to update this page.
        inboxAdapter = new InboxAdapter(((InboxMessageActivity) context).getMessages(), robotoreg, context);
        msgListView.setAdapter(inboxAdapter);
        refreshList(getActivity());
        return view;
    }

    /**
     * Reads the "Prefs" shared preferences and returns an empty string when the key is missing;
     * needs context, which onCreateView sets.
     */
    public String getSavedString(String name) {
        SharedPreferences prefs = context.getSharedPreferences(this.prefs, Context.MODE_PRIVATE);
        return prefs.getString(name, "");
    }

    @Override
    public void refreshList(Context context) {
        InboxMessageActivity inboxMessageActivity = (InboxMessageActivity) context;
        // Only the local reference changes here; what the adapter displays is the list it was
        // built over.
        messages = inboxMessageActivity.getMessages();
        inboxAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.v(tag, "onHiddenChanged");
    }


}
