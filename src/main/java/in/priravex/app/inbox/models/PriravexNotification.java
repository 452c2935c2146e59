/*
 * Bundles a channel, an inbox message and a display name, taken from a string-keyed map, into one
 * object whose name is returned capitalized.
 */
package in.priravex.app.inbox.models;

import in.priravex.app.listen.models.Channel;

import java.util.HashMap;

public class PriravexNotification {

    private Channel channel;
    private Inbox inbox;
    private String name;

    public static String CHANNEL = "channel";
    public static String INBOX = "inbox";
    public static String NAME = "name";


    /**
     * Each value is cast to its field's type, so an entry of another type throws
     * ClassCastException, and a missing key leaves the field null.
     */
    public PriravexNotification(HashMap<String,Object> map) {
        this.channel = (Channel)map.get(CHANNEL);
        this.inbox = (Inbox)map.get(INBOX);
        this.name = (String)map.get(NAME);
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public Inbox getInbox() {
        return inbox;
    }

    public void setInbox(Inbox inbox) {
        this.inbox = inbox;
    }

    /**
     * Uppercases the first character and stores the result back, so later calls return the same
     * text: "news" becomes "News". A null or empty name returns "" and leaves the field unchanged.
     */
    public String getName() {
        if (name == null || name.isEmpty()) {
            return "";
        }
        String capitalized = name.substring(0, 1).toUpperCase() + name.substring(1);
        this.name = capitalized;
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
