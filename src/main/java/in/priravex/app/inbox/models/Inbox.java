/*
 * Binds a Java type to the server's Inbox_Message rows, with getters that read four text columns
 * through the key constants. The other constants name further columns and values that callers can
 * use in queries or comparisons. Parse builds instances itself when it loads rows.
 */
package in.priravex.app.inbox.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * The annotation names the server class this subclass maps to and holds the same text as TABLE.
 */
@ParseClassName("Inbox_Message")
public class Inbox extends ParseObject {

    public static final String TABLE = "Inbox_Message";

    public static final String TO = "To";
    public static final String FROM = "From";
    public static final String INBOX_TYPE = "InboxType";
    public static final String CHANNEL_NAME = "Channel_Name";

    public static final String INVITATION_CHANNEL_AUTHOR = "Invitation_Author_Channel";
    public static final String INVITATION_CHANNEL_SUBS = "Invitation_Subs_Channel";
    public static final String NOTIFICATION_POSTED_CONTENT = "Notification_Posted_Content";
    public static final String NOTIFICATION_APPROVAl_CONTENT = "Notification_Approval_Content";
    /**
     * createdAt is a built-in Parse column, so this key refers to the row's creation time rather
     * than a custom field.
     */
    public static final String NOTIFICATION_TIME = "createdAt";

    /**
     * Parse subclasses need a public no-argument constructor so the SDK can create instances when
     * it reads rows.
     */
    public Inbox()
    {

    }

    public String getTo() {
        return getString(TO);
    }

    public String getFrom() {
        return getString(FROM);
    }

    public String getInboxType() {
        return getString(INBOX_TYPE);
    }

    public String getChannelName() {
        return getString(CHANNEL_NAME);
    }
}
