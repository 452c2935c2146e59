/*
 * Typed accessors over the Parse class "Channel_Message" that read and write fields by key.
 * MessageBroadcast's constructor copies most of these fields into its own class.
 */
package in.priravex.app.broadcast.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Date;

/**
 *
 * This class stores message information sent from channel
 *
 */

@ParseClassName("Channel_Message")
public class BroadcastMessage extends ParseObject {

    public static final String CHANNEL_ID = "channel_id";
    public static final String DATE_CREATED = "date_created";
    public static final String DATE_UPDATED = "date_updated";

    public static String IS_APPROVED = "is_approved";
    public static String IS_DECLINED = "is_declined";

    public BroadcastMessage() {

    }

    /**
     * The "message" and "message_id" keys are string literals here rather than constants, so they
     * must match MessageBroadcast's MESSAGE and MESSAGE_ID values by hand.
     */
    public String getMessage() {
        return getString("message");
    }

    public String getChannelId() {
        return getString(CHANNEL_ID);
    }

    public String getMessageId() {
        return getString("message_id");
    }

    public void setMessageId(String value) {
        put("message_id", value);
    }

    public void setMessage(String value) {
        put("message", value);
    }

    public void setChannelId(String value) {
        put(CHANNEL_ID, value);
    }

    public void setIsApproved(boolean val) {
        put(IS_APPROVED, val);
    }

    /**
     * Parse's getBoolean yields false for an unset key, so a row that was never flagged reads as
     * not approved.
     */
    public boolean getIsApproved() {
        return getBoolean(IS_APPROVED);
    }

    public void setIsDeclined(boolean val) {
        put(IS_DECLINED, val);
    }

    public boolean getIsDeclined() {
        return getBoolean(IS_DECLINED);
    }


    /**
     * Reads the custom date_created field, which has no setter in this class. It is separate from
     * Parse's own createdAt timestamp.
     */
    public Date getDateCreated() {
        return getDate(DATE_CREATED);
    }

    public Date getDateUpdated() {
        return getDate(DATE_UPDATED);
    }

    public void setDateUpdated(Date date) {
        put(DATE_UPDATED, date);
    }



}
