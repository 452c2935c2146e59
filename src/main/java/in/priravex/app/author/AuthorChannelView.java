package in.priravex.app.author;

import android.view.Menu;
import android.widget.BaseAdapter;

import in.priravex.app.author.adapters.AuthorViewAdapter;
import in.priravex.app.broadcast.BroadcastChannelView;
import in.priravex.app.utils.GoogleAnalyticsTracker;

/**
 * An author's feed of a channel he writes for. It is the owner's feed drawn by AuthorViewAdapter,
 * where pending posts wait for the owner's approval. Compose passes the author's access as it came
 * in, so a post of an author who is not admin needs approval. Editing the channel and managing its
 * authors stay with the owner, so there is no menu.
 */
public class AuthorChannelView extends BroadcastChannelView {

    @Override
    protected BaseAdapter createFeedAdapter() {
        AuthorViewAdapter adapter = new AuthorViewAdapter(channelMessageModels, new AuthorViewAdapter.AdapterClick() {
            @Override
            public void onClickItem(int position) {
                openMessage(position);
            }
        }, authorIsAdmin);
        adapter.setOnApproveBtnListener(new AuthorViewAdapter.ApproveListener() {
            @Override
            public void onApproveClick(int position) {
                reviewMessage(position, true);
            }
        });
        adapter.setOnDeclinebtnListener(new AuthorViewAdapter.DeclineListener() {
            @Override
            public void onDeclineClick(int position) {
                reviewMessage(position, false);
            }
        });
        adapter.setOnShareClickListener(new AuthorViewAdapter.ShareListener() {
            @Override
            public void onShareClick(int position) {
                shareContent(position, null);
            }
        });
        adapter.setOnRebroadcastClickListener(new AuthorViewAdapter.RebroadcastListener() {
            @Override
            public void onRebroadcastClick(int position) {
                selectChannel(position);
            }
        });
        adapter.setOnPulseClickListener(new AuthorViewAdapter.PulseClickListener() {
            @Override
            public void onPulseClick(int position, boolean isVisible) {
                GoogleAnalyticsTracker.toolbarClickedInFeed(channelId, position);
            }
        });
        return adapter;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
}
