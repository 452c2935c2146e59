/*
 * Hosts the inbox as a three-page ViewPager with message, invitation and notification tabs, and
 * holds the shared list of PriravexNotification objects that the page fragments read. onCreate
 * builds the pager adapter and wires the tabs. It then fetches the inbox for the saved profile id
 * from a Parse cloud function; the result refills the shared list, and the adapter is set again so
 * the pages reload from it. Fragments reach the list through getMessages; they can edit it with
 * removeMessage and then refresh the pages with updateList. A result for either request code
 * leaves the inbox for the channel list.
 */
package in.priravex.app.inbox;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import in.priravex.app.R;
import in.priravex.app.broadcast.BroadcastChannelList;
import in.priravex.app.inbox.adapters.InboxFragmentAdapter;
import in.priravex.app.inbox.models.PriravexNotification;
import in.priravex.app.utils.BaseActionBarActivity;
import in.priravex.app.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InboxMessageActivity extends BaseActionBarActivity {

    private Context context;
    private ArrayList<PriravexNotification> messages = new ArrayList<>();
    private TextView txtNotificationTab;
    private TextView txtInvitationTab;
    private TextView txtMessageTab;
    private TextView txtEmpty;
    private ViewPager viewPager;
    private InboxFragmentAdapter inboxAdapter;
    /**
     * Request codes checked in onActivityResult; both lead to the same exit.
     */
    public final int REQUEST_CODE_APPROVAL = 316;
    public final int REQUEST_CODE_POST = 361;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox_message);
        context = this;
        // viewPager and the tab TextViews are used right after setContentView, so onLayout must
        // have bound them by this point. The adapter is attached before the fetch, so the pages
        // first show whatever the list holds.
        inboxAdapter = new InboxFragmentAdapter(context, getSupportFragmentManager());
        btnArrow.setVisibility(View.VISIBLE);
        viewPager.setAdapter(inboxAdapter);
        setViewPager();
        inboxNotification();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Either code opens BroadcastChannelList and closes this activity whatever the resultCode;
        // other codes go only to the superclass.
        if(requestCode == REQUEST_CODE_APPROVAL) {
            startActivity(BroadcastChannelList.class);
            finish();
        } else if(requestCode == REQUEST_CODE_POST) {
            startActivity(BroadcastChannelList.class);
            finish();
        }
    }

    private void inboxNotification() {
        // With no connection, no request is made and no dialog is shown, so the pages keep the
        // current list.
        if (isConnected()) {
            Map<String, String> params = new HashMap<>();
            // The cloud function receives only the saved profile id, under the key
            // Constants.PROFILE_ID.
            params.put(Constants.PROFILE_ID, getSavedString(Constants.PROFILE_ID));
            loadProgressDialog("", "Please wait... ");
            ParseCloud.callFunctionInBackground(Constants.CLOUDF_INBOX_MESSAGE, params,
                    new FunctionCallback<ArrayList<HashMap<String, Object>>>() {
                        @Override
                        public void done(ArrayList<HashMap<String, Object>> hashMaps, ParseException e) {
                            dismissProgressDialog();
                            // Connection failures and cloud script errors get the generic
                            // connectivity message; any other error shows its own localized text.
                            if (e != null) {
                                int code = e.getCode();
                                if (code == ParseException.CONNECTION_FAILED || code == ParseException.SCRIPT_ERROR) {
                                    alert(getResources().getString(R.string.connectivity_error));
                                } else {
                                    e.printStackTrace();
                                    alert(e.getLocalizedMessage());
                                }
                            } else {
                                // An empty result only shows txtEmpty and leaves the previous
                                // messages in place; a non-empty one replaces the contents in
                                // order, one PriravexNotification per map.
                                if (!hashMaps.isEmpty()) {
                                    txtEmpty.setVisibility(View.GONE);
                                    // Cleared in place rather than replaced, so everything holding
                                    // this same list object sees the new items.
                                    messages.clear();
                                    for (HashMap<String, Object> h : hashMaps) {
                                        messages.add(new PriravexNotification(h));
                                    }
                                } else {
                                    txtEmpty.setVisibility(View.VISIBLE);
                                }
                                // Setting the adapter again makes the pager rebuild its pages from
                                // the refreshed list; this happens for both empty and non-empty
                                // results.
                                viewPager.setAdapter(inboxAdapter);
                            }
                        }
                    });
        }
    }

    private void setViewPager() {
        // Tab indexes are 0 for messages, 1 for invitations and 2 for notifications, matching the
        // colours set in onPageSelected.
        txtMessageTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(0, true);
            }
        });
        txtInvitationTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(1, true);
            }
        });
        txtNotificationTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(2, true);
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.v(tag, "onPageSelected: " + position);
                // Highlights the selected tab in colorPrimary and greys the other two; other
                // positions change no colours but still notify the adapter.
                switch (position) {
                    case 0:
                        txtMessageTab.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        txtInvitationTab.setTextColor(context.getResources().getColor(R.color.tab_unselected));
                        txtNotificationTab.setTextColor(context.getResources().getColor(R.color.tab_unselected));
                        break;

                    case 1:
                        txtMessageTab.setTextColor(context.getResources().getColor(R.color.tab_unselected));
                        txtInvitationTab.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        txtNotificationTab.setTextColor(context.getResources().getColor(R.color.tab_unselected));
                        break;

                    case 2:
                        txtMessageTab.setTextColor(context.getResources().getColor(R.color.tab_unselected));
                        txtInvitationTab.setTextColor(context.getResources().getColor(R.color.tab_unselected));
                        txtNotificationTab.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        break;

                    default:
                        break;
                }
                inboxAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Removal uses PriravexNotification equality and does not refresh anything; call updateList
     * afterwards.
     */
    public void removeMessage(PriravexNotification message) {
        messages.remove(message);
    }

    public void updateList() {
        // Posted to the UI thread so that callers on background callback threads can use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inboxAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    protected void onLayout() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        txtNotificationTab = (TextView) findViewById(R.id.txtNotificationTab);
        txtNotificationTab.setTypeface(robotoreg, Typeface.BOLD);

        txtInvitationTab = (TextView) findViewById(R.id.txtInvitationTab);
        txtInvitationTab.setTypeface(robotoreg, Typeface.BOLD);

        txtMessageTab = (TextView) findViewById(R.id.txtMessageTab);
        txtMessageTab.setTypeface(robotoreg, Typeface.BOLD);

        txtEmpty = (TextView) findViewById(R.id.txtEmpty);


    }

    /**
     * Returns the live list, not a copy, so callers see later loads and removals.
     */
    public ArrayList<PriravexNotification> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<PriravexNotification> messages) {
        // Swaps the list that getMessages and later loads use from now on.
        this.messages = messages;
    }
}
