package in.priravex.app.listen.models;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.parse.ParseClassName;
import com.parse.ParseObject;

import in.priravex.app.broadcast.models.BroadcastMessage;
import in.priravex.app.message.models.ChannelMedia;
import in.priravex.app.message.models.ChannelMessageModel;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * Message kept for the listen side. Media is stored as one JSON string rather than as a Parse
 * array.
 */
@ParseClassName("MessageListen")
public class MessageListen extends ParseObject {
    public static final String DATE_CREATED = "date_created";
    public static final String MESSAGE = "message";
    public static final String MESSAGE_ID = "message_id";
    public static final String IS_APPROVED = "is_approved";
    public static final String CHANNEL_ID = "channel_id";
    public static final String MOOD = "mood";
    public static final String MEDIA = "media";
    public static final String DATE_UPDATED = "date_updated";


    /**
     * Mood codes stored under "mood". getInt gives 0 when the value is unset, which matches none
     * of these.
     */
    public static final int HAPPY = 1;
    public static final int SAD = 2;
    public static final int NONE = 3;

    public MessageListen() {
    }

    public MessageListen(ChannelMessageModel message) {
        setMessage(message.getMessage());
        setMessageId(message.getMessageID());
        setChannelId(message.getChannelID());
        setDateCreated(message.getDateCreated());
        setDateUpdated(message.getDateUpdated());
        setMedia(message.getMedias());
        setIsApproved(message.getIsApproved());
    }

    /**
     * Unlike the other constructor, no media is copied. The created date comes from the
     * broadcast's Parse createdAt, and the updated date from its own date_updated field.
     */
    public MessageListen(BroadcastMessage message) {
        Log.d("MsgListen:BroadcastMsg","getUpdatedAt="+message.getUpdatedAt()) ;
        Log.d("MsgListen:BroadcastMsg", "getDateUpdated=" + message.getDateUpdated());
        setMessage(message.getMessage());
        setMessageId(message.getMessageId());
        setChannelId(message.getChannelId());
        setDateCreated(message.getCreatedAt());
        setDateUpdated(message.getDateUpdated());
        setIsApproved(message.getIsApproved());
    }

    public void setDateCreated(Date dateCreated) {
        put(DATE_CREATED, dateCreated);
    }

    public Date getDateCreated() {
        return getDate(DATE_CREATED);
    }

    public void setMood(int mood) {
        put(MOOD, mood);
    }

    public int getMood() {
        return getInt(MOOD);
    }

    /**
     * Parses the stored JSON into ChannelMedia objects. Gson returns null when the string is null,
     * so callers may get null rather than an empty list.
     */
    public List<ChannelMedia> getMedias() {
        String medaisjson = getString(MEDIA);
        Type listType = new TypeToken<List<ChannelMedia>>() {
        }.getType();
        return new Gson().fromJson(medaisjson, listType);
    }

    /**
     * Serialises the whole list. A null list is stored as the JSON text "null".
     */
    public void setMedia(List<ChannelMedia> listMessageMedias) {
        String medaisjson = new Gson().toJson(listMessageMedias);
        put(MEDIA, medaisjson);
    }

    public String getMessage() {
        return getString(MESSAGE);
    }

    public void setMessage(String message) {
        put(MESSAGE, message);
    }

    public String getMessageId() {
        return getString(MESSAGE_ID);
    }

    public void setMessageId(String messageId) {
        put(MESSAGE_ID, messageId);
    }

    public String getChannelId() {
        return getString(CHANNEL_ID);
    }

    public void setChannelId(String channelId) {
        put(CHANNEL_ID, channelId);
    }


    public void setIsApproved(boolean isApproved) {
        put(IS_APPROVED, isApproved);
    }

    public boolean getIsApproved() {
        return getBoolean(IS_APPROVED);
    }

    public void setDateUpdated(Date dateUpdated) {
        put(DATE_UPDATED, dateUpdated);
    }

    public Date getDateUpdated() {
        return getDate(DATE_UPDATED);
    }

}
