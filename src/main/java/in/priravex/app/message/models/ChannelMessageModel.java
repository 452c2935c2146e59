package in.priravex.app.message.models;

import in.priravex.app.broadcast.models.MessageBroadcast;
import in.priravex.app.listen.models.MessageListen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * One message as the feeds and the full view show it, copied from a cached MessageListen or
 * MessageBroadcast together with the channel's name and the user's can_Broadcast flag. It holds no
 * Parse object, so it can be passed in an Intent. It also keeps the row's pulse panel state.
 */
public class ChannelMessageModel implements Serializable {

    private String message;
    private String messageID;
    private String channelID;
    private String channelName;
    private String canBroadcast;
    /**
     * MessageListen mood codes: 1 happy, 2 sad, 3 none.
     */
    private int mood;
    private boolean isApproved;
    private Date dateCreated;
    private Date dateUpdated;
    private String objectId;
    private Date createdAt;
    private ArrayList<ChannelMedia> medias;
    /**
     * Pulse panel state: 0 error, 1 shown, 2 hidden, 3 loading.
     */
    private int state;
    private String errorMessage;

    public ChannelMessageModel() {
        medias = new ArrayList<ChannelMedia>();
        // The pulse panel starts hidden.
        state = 2;
    }

    public ChannelMessageModel(MessageListen message, String channelName, String canBroadcast) {
        this();
        this.message = message.getMessage();
        messageID = message.getMessageId();
        channelID = message.getChannelId();
        this.channelName = channelName;
        this.canBroadcast = canBroadcast;
        mood = message.getMood();
        isApproved = message.getIsApproved();
        dateCreated = message.getDateCreated();
        dateUpdated = message.getDateUpdated();
        objectId = message.getObjectId();
        createdAt = message.getCreatedAt();
        if (message.getMedias() != null) {
            medias.addAll(message.getMedias());
        }
    }

    /**
     * The broadcast side keeps no mood, so the copy has none (3).
     */
    public ChannelMessageModel(MessageBroadcast message, String channelName, String canBroadcast) {
        this();
        this.message = message.getMessage();
        messageID = message.getMessageId();
        channelID = message.getChannelId();
        this.channelName = channelName;
        this.canBroadcast = canBroadcast;
        mood = MessageListen.NONE;
        isApproved = message.getIsApproved();
        dateCreated = message.getDateCreated();
        dateUpdated = message.getDateUpdated();
        objectId = message.getObjectId();
        createdAt = message.getCreatedAt();
        if (message.getMedias() != null) {
            medias.addAll(message.getMedias());
        }
    }

    public String getMessage() {
        return message;
    }

    /**
     * The message_id shared by the message, its copies and its Media rows.
     */
    public String getMessageID() {
        return messageID;
    }

    public String getChannelID() {
        return channelID;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getCanBroadcast() {
        return canBroadcast;
    }

    public int getMood() {
        return mood;
    }

    public boolean getIsApproved() {
        return isApproved;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public Date getDateUpdated() {
        return dateUpdated;
    }

    /**
     * The objectId of the cached copy this model was made from.
     */
    public String getObjectId() {
        return objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Never null; empty for a text-only message.
     */
    public ArrayList<ChannelMedia> getMedias() {
        return medias;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
