/*
 * Typed accessors over the Parse class "MessageBroadcast", built from a BroadcastMessage plus a
 * list of media. The media list is not stored as Parse objects. Gson serializes it into one JSON
 * string under the "media" key, and each read parses it back.
 */
package in.priravex.app.broadcast.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.parse.ParseClassName;
import com.parse.ParseObject;

import in.priravex.app.message.models.ChannelMedia;

import java.util.Date;
import java.util.List;

/**
 * This class stores message information sent from a channel
 *
 */

@ParseClassName("MessageBroadcast")
public class MessageBroadcast extends ParseObject {

    public static final String CHANNEL_ID = "channel_id";
    public static final String DATE_CREATED = "date_created";
    public static final String MESSAGE = "message";
    public static final String IS_APPROVED = "is_approved";
    public static final String DATE_UPDATED = "date_updated";

    public static final String MEDIA = "media";
    public static final String MESSAGE_ID = "message_id";

    public static String IS_DECLINED = "is_declined";

    public MessageBroadcast() {

    }

    /**
     * Copies the text, ids, channel, update date and approval flag. The creation date comes from
     * the source's Parse createdAt, not its date_created field. is_declined and media are not
     * copied, so they stay unset until set separately.
     */
    public MessageBroadcast(BroadcastMessage broadcastMessage) {
        setMessage(broadcastMessage.getMessage());
        setMessageId(broadcastMessage.getMessageId());
        setChannelId(broadcastMessage.getChannelId());
        setDateCreated(broadcastMessage.getCreatedAt());
        setDateUpdated(broadcastMessage.getDateUpdated());
        setIsApproved(broadcastMessage.getIsApproved());
    }

    public void setDateCreated(Date date) {
        put(DATE_CREATED, date);
    }

    public Date getDateCreated() {
        return getDate(DATE_CREATED);
    }

    /**
     * Each call parses a fresh list from the stored string, so changes to the returned list are
     * not saved unless they are passed back through setMedia. With no media stored, Gson returns
     * null for the null string.
     */
    public List<ChannelMedia> getMedias() {
        String json = getString(MEDIA);
        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<List<ChannelMedia>>()
        {}.getType());
    }

    /**
     * For a list of two ChannelMedia, the stored value is one JSON array string holding two
     * objects, whose field names follow ChannelMedia's fields.
     */
    public void setMedia(List<ChannelMedia> media) {
        Gson gson = new Gson();
        String json = gson.toJson(media);
        put(MEDIA, json);
    }

    public String getMessage() {
        return getString(MESSAGE);
    }

    public void setMessage(String value) {
        put(MESSAGE, value);
    }

    public String getMessageId() {
        return getString(MESSAGE_ID);
    }

    public void setMessageId(String value) {
        put(MESSAGE_ID, value);
    }


    public String getChannelId() {
        return getString(CHANNEL_ID);
    }

    public void setChannelId(String value) {
        put(CHANNEL_ID, value);
    }


    public boolean getIsApproved() {
        return getBoolean(IS_APPROVED);
    }

    public void setIsApproved(boolean val) {
        put(IS_APPROVED, val);
    }


    public void setIsDeclined(boolean val) {
        put(IS_DECLINED, val);
    }

    public boolean getIsDeclined() {
        return getBoolean(IS_DECLINED);
    }

    public void setDateUpdated(Date date) {
        put(DATE_UPDATED, date);
    }

    public Date getDateUpdated() {
        return getDate(DATE_UPDATED);
    }
}
