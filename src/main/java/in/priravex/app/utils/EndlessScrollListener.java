package in.priravex.app.utils;

import android.util.Log;
import android.widget.AbsListView;

/**
 * Asks for the next page once the last row of the list comes into view. A page is requested only
 * once, until the list grows or stopLoading is called. It also reports the scroll direction, and
 * when the list comes to rest.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private String tag = "EndlessScrollListener";
    /**
     * Pages already shown; page 1 is the first batch the list got.
     */
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * True while a page is awaited. It starts true, so nothing is asked for before the first
     * batch arrives.
     */
    private boolean loading = true;
    private int lastFirstVisibleItem = 0;

    /**
     * Called with the number of the page to load and this listener.
     */
    public abstract void onLoadMore(int page, EndlessScrollListener endlessScrollListener);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem < lastFirstVisibleItem) {
            upScrolling();
        } else if (firstVisibleItem > lastFirstVisibleItem) {
            downScrolling();
        }
        lastFirstVisibleItem = firstVisibleItem;

        // A list that shrank (for example, cleared and reloaded) starts counting pages again.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }
        // The list grew, so the page awaited has arrived.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }
        // The last row is in view: ask for the next page.
        if (!loading && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loading = true;
            onLoadMore(currentPage + 1, this);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            updateInBackground();
        }
    }

    /**
     * The list moved towards its top.
     */
    public void upScrolling() {
        Log.v(tag, "upScrolling");
    }

    /**
     * The list moved towards its bottom.
     */
    public void downScrolling() {
        Log.v(tag, "downScrolling");
    }

    /**
     * The list came to rest after a scroll.
     */
    protected void updateInBackground() {
        Log.v(tag, "updateInBackground");
    }

    /**
     * Tells the listener a load has ended, even one that added nothing, so reaching the last row
     * again asks for another page.
     */
    public void stopLoading() {
        loading = false;
    }
}
