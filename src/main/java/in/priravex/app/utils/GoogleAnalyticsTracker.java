/*
 * Sends user-interaction events to Google Analytics through the shared App.tracker. Categories
 * names the page or context of an event and Actions names what happened. Each static helper builds
 * one event with HitBuilders.EventBuilder from a category, an action and, where it takes them, a
 * label (a channel id, message id or search text) and a numeric value (a list index, item number
 * or unread count), then sends it. The helpers hold no state, so they can be called in any order,
 * but App.tracker must exist before the first call.
 */
package in.priravex.app.utils;

import com.google.android.gms.analytics.HitBuilders;

public class GoogleAnalyticsTracker {

    /**
     * Category texts as they appear in reports; events sent before and after a change to one of
     * these strings are reported under different categories.
     */
    public static class Categories {
        public static String LISTENING_LIST = "Channels list page";
        public static String SEARCHED_LIST = "Channels search page";
        public static String CHANNEL_FEED = "Channel feed page";
        public static String MESSAGE_DETAILS = "Message details page";
        public static String BACKGROUND_EVENT = "Background event";
        public static String OPTIONS_SELECTED = "Options Menu event";
    }

    /**
     * MESSAGE_TOOLBAR_CLICKED and TOOLBAR_CLICKED share one text, so those two events differ only
     * by category: message details against channel feed.
     */
    public static class Actions {
        public static String MESSAGE_CLICKED  = "Feed item clicked";
        public static String TOOLBAR_CLICKED = "Toolbar clicked";
        public static String MESSAGE_TOOLBAR_CLICKED = "Toolbar clicked";
        public static String CHANNEL_VIEWED_FROM_FEED = "Channel selected from list";
        public static String CHANNEL_SHARED_FROM_FEED = "Channel Link Shared";
        public static String CHANNEL_FOLLOWED = "Follow clicked";
        public static String CHANNEL_UNFOLLOWED = "Unfollow clicked";
        public static String CHANNEL_VIEWED_FROM_SEARCH = "Channel selected after search";
        public static String SEARCHED_FOR_CHANNEL = "Search query";
        public static String PUSH_RECEIVED =  "Push Notification inbound";
        public static String LOGIN_SELECTED =  "Login clicked";
        public static String LISTEN_SELECTED =  "Listen clicked";
        public static String SEARCH_SELECTED =  "Search clicked";
        public static String BROADCAST_SELECTED =  "Broadcast clicked";
        public static String AUTHOR_SELECTED =  "Author clicked";
    }


    /**
     * Channel feed category with the channel id as label; messageIndex is passed through unchanged
     * as the event value.
     */
    public static void messageClicked(String channelId ,long messageIndex){
        App.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(GoogleAnalyticsTracker.Categories.CHANNEL_FEED)
                .setAction(GoogleAnalyticsTracker.Actions.MESSAGE_CLICKED)
                .setLabel(channelId)
                .setValue(messageIndex)
                .build());
    }

    /**
     * Same category, label and value as messageClicked; only the action differs, so reports
     * separate toolbar taps from item taps by action.
     */
    public static void toolbarClickedInFeed(String channelId ,long messageIndex){
        App.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Categories.CHANNEL_FEED)
                .setAction(Actions.TOOLBAR_CLICKED)
                .setLabel(channelId)
                .setValue(messageIndex)
                .build());
    }

    /**
     * Follow from the feed; the CHANNEL_FOLLOWED action is shared with channelFollowedFromSearch,
     * and the category tells the two apart.
     */
    public static void channelFollowedFromFeed(String channelId ,long messageIndex){
        App.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Categories.CHANNEL_FEED)
                .setAction(Actions.CHANNEL_FOLLOWED)
                .setLabel(channelId)
                .setValue(messageIndex)
                .build());
    }

    /**
     * Carries no value, only the channel id as label.
     */
    public static void channelSharedFromFeed(String channelId){
        App.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Categories.CHANNEL_FEED)
                .setAction(Actions.CHANNEL_SHARED_FROM_FEED)
                .setLabel(channelId)
                .build());
    }

    /**
     * Message details category; the label is a message id, not a channel id, and itemClicked is
     * sent as the value.
     */
    public static void messageToolbarClicked(String messageId ,long itemClicked){
        App.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Categories.MESSAGE_DETAILS)
                .setAction(Actions.MESSAGE_TOOLBAR_CLICKED)
                .setLabel(messageId)
                .setValue(itemClicked)
                .build());
    }


    /**
     * Listening list category; channelsIndex is sent unchanged as the value.
     */
    public static void channelViewedFromList(String channelId,long channelsIndex){
        App.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Categories.LISTENING_LIST)
                .setAction(Actions.CHANNEL_VIEWED_FROM_FEED)
                .setLabel(channelId)
                .setValue(channelsIndex)
                .build());

    }

    /**
     * Unfollow from the listening list; CHANNEL_UNFOLLOWED is also used by
     * channelUnfollowedFromSearch, so the category marks which list it came from.
     */
    public static void channelUnfollowedFromList(String channelId, long itemUnfollowed){
        App.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Categories.LISTENING_LIST)
                .setAction(Actions.CHANNEL_UNFOLLOWED)
                .setLabel(channelId)
                .setValue(itemUnfollowed)
                .build());
    }


    /**
     * Searched list category with the chosen channel's id and its index as value.
     */
    public static void channelViewedAfterSearch(String channelId, long channelIndex){
        App.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Categories.SEARCHED_LIST)
                .setAction(Actions.CHANNEL_VIEWED_FROM_SEARCH)
                .setLabel(channelId)
                .setValue(channelIndex)
                .build());
    }

    /**
     * Same action as channelFollowedFromFeed but under the searched list category.
     */
    public static void channelFollowedFromSearch(String channelId, long channelIndex){
        App.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Categories.SEARCHED_LIST)
                .setAction(Actions.CHANNEL_FOLLOWED)
                .setLabel(channelId)
                .setValue(channelIndex)
                .build());

    }

    /**
     * Same action as channelUnfollowedFromList but under the searched list category.
     */
    public static void channelUnfollowedFromSearch(String channelId, long channelIndex){
        App.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Categories.SEARCHED_LIST)
                .setAction(Actions.CHANNEL_UNFOLLOWED)
                .setLabel(channelId)
                .setValue(channelIndex)
                .build());
    }

    /**
     * The search text itself goes out as the label, with no value; an empty search is sent as an
     * empty label.
     */
    public static void channelSearched(String searchTextOrEmpty){
        App.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Categories.SEARCHED_LIST)
                .setAction(Actions.SEARCHED_FOR_CHANNEL)
                .setLabel(searchTextOrEmpty)
                .build());
    }



    /**
     * Background event category; the value is the unread total passed in by the caller.
     */
    public static void pushReceived(String channelId, long totalUnread){
        App.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Categories.BACKGROUND_EVENT)
                .setAction(Actions.PUSH_RECEIVED)
                .setLabel(channelId)
                .setValue(totalUnread)
                .build());
    }

    /*******************************************************************(Options Selected)*******************************************************************************/
    public static void loginClicked(){

        // Options menu events carry only category and action, with no label or value, so reports
        // can count them but not tell one channel or item from another.
        App.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Categories.OPTIONS_SELECTED)
                .setAction(Actions.LOGIN_SELECTED)
                .build());
    }

    /**
     * Search tab selection under the options menu category.
     */
    public static void searchTabClicked(){
        App.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Categories.OPTIONS_SELECTED)
                .setAction(Actions.SEARCH_SELECTED)
                .build());
    }

    /**
     * Listen tab selection under the options menu category.
     */
    public static void listenTabClicked(){
        App.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Categories.OPTIONS_SELECTED)
                .setAction(Actions.LISTEN_SELECTED)
                .build());
    }

    /**
     * Broadcast tab selection under the options menu category.
     */
    public static void broadcastTabClicked(){
        App.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Categories.OPTIONS_SELECTED)
                .setAction(Actions.BROADCAST_SELECTED)
                .build());
    }

    /**
     * Author tab selection under the options menu category.
     */
    public static void authorTabClicked(){
        App.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Categories.OPTIONS_SELECTED)
                .setAction(Actions.AUTHOR_SELECTED)
                .build());
    }


}
