/*
 * Parse record for a channel as one subscriber sees it, filled from a Channel plus a timestamp
 * kept on the device. The Channel constructor copies the channel's fields into this object's keys.
 * It takes the update flag from SharedPreferences when a positive value is saved under "D_" plus
 * the channel's objectId, and from the channel's server updatedAt otherwise. The accessors read
 * and write those keys through ParseObject get and put, so nothing is persisted until the object
 * is saved.
 */
package in.priravex.app.listen.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.Date;

@ParseClassName("SubsChannel")
public class SubsChannel extends ParseObject {

    /**
     * Column keys used by the accessors below; the getters and setters for a field must use the
     * same string or a value written by one is never read back.
     */
    public static final String CHANNEL_ID = "Channel_Id";
    public static final String SUBSCRIBED_CHANNELID = "subs_channelID";
    public static final String UPDATE_FLAG = "update_flag";
    public static final String CHANNEL_DESCRIPTION = "Description";
    public static final String FOLLOWING = "Following";
    public static final String TABLE = "Channel";
    public static final String CHANNEL_NAME = "Channel_Name";
    public static final String REASON = "Deactivate_Reason";
    public static final String CODE = "code";
    public static final String IS_SUBSCRIBED = "Is_Subscribed";
    public static final String IS_ACTIVE = "IS_ACTIVE";
    public static final String PROFILE_ID = "profileID";
    public static final String PROFILE_PHOTO = "Profile_Photo";
    public static final String PROFILE_SEARCHABLE = "IS_SEARCHABLE";
    public static final String OBJECT_ID = "objectId";

    public SubsChannel(Channel channel,Context context) {

        setSubscribedChannelId(channel.getObjectId());
        setChannelId(channel.getChannelId());
        setProfileId(channel.getProfileId());
        setChannelName(channel.getChannelName());
        setDeactivateReason(channel.getDeactivateReason());
        setDescription(channel.getDescription());
        setFollowing(channel.getFollowing());
        setIsActive(channel.getIsActive());
        setPhoto(channel.getPhoto());
        setProfileSearchable(channel.getSearchable());
        // SharedPreferences returns 0 for a missing key, so only a positive stored value wins. For
        // example, a stored 5000 gives new Date(5000), while a missing key, 0 or a negative value
        // falls back to channel.getUpdatedAt().
        long savedMillis=getSavedLong("D_"+channel.getObjectId(), context);
        if(savedMillis>0) {
            setUpdateFlag(new Date(savedMillis));
        }
        else {
            setUpdateFlag(channel.getUpdatedAt());
        }

    }
    /**
     * Reads from the app-private preferences file "Prefs"; the second argument to getLong is the
     * default, so a missing key yields 0.
     */
    public long getSavedLong(String key, Context context) {
        SharedPreferences savedSession = context.getSharedPreferences("Prefs",Context.MODE_PRIVATE);
        return savedSession.getLong(key, 0);
    }
    /**
     * No-argument constructor, needed so Parse can instantiate this registered subclass when it
     * loads query results.
     */
    public SubsChannel() {

    }

    public Date getUpdateFlag() {
        return getDate(UPDATE_FLAG);
    }

    public void setUpdateFlag(Date updateFlag) {
        put(UPDATE_FLAG,updateFlag);
    }

    public String getSubscribedChannelId() {
        return getString(SUBSCRIBED_CHANNELID);
    }

    public void setSubscribedChannelId(String subsChannelId) {
        put(SUBSCRIBED_CHANNELID, subsChannelId);
    }

    public String getChannelId() {
        return getString(CHANNEL_ID);
    }

    public void setChannelId(String Channel_Id) {
        put(CHANNEL_ID, Channel_Id);
    }

    public String getChannelName() {
        // Uses the literal key, which equals CHANNEL_NAME, so it reads what setChannelName writes.
        return getString("Channel_Name");
    }

    public void setChannelName(String Channel_Name) {
        put(CHANNEL_NAME, Channel_Name);
    }

    public String getDeactivateReason() {
        return getString("Deactivate_Reason");
    }

    public void setDeactivateReason(String Deactivate_Reason) {
        put(REASON , Deactivate_Reason);
    }

    public String getDescription() {
        return getString(CHANNEL_DESCRIPTION);
    }

    public void setDescription(String description) {
        put(CHANNEL_DESCRIPTION , description);
    }

    /**
     * ParseObject.getInt returns 0 when the key is absent.
     */
    public int getCode() {
        return getInt("code");
    }

    public int getFollowing() {
        return getInt(FOLLOWING);
    }

    public void setFollowing(int following) {
        put(FOLLOWING, following);
    }

    public void setIsActive(boolean isActive) {
        put(IS_ACTIVE, isActive);
    }

    /**
     * getBoolean returns false when the key was never set, so an unset record reads as inactive.
     */
    public boolean getIsActive() {
        return getBoolean(IS_ACTIVE);
    }

    public boolean getSearchable() {
        return getBoolean(PROFILE_SEARCHABLE);
    }

    public void setProfileSearchable(boolean searchable) {
        put(PROFILE_SEARCHABLE, searchable);
    }

    public String getProfileId() {
        return getString(PROFILE_ID);
    }

    public void setProfileId(String ProfileId) {
        put(PROFILE_ID, ProfileId);
    }

    public ParseFile getPhoto() {
        return getParseFile(PROFILE_PHOTO);

    }

    public void setPhoto(ParseFile photo) {
        put(PROFILE_PHOTO, photo);
    }

}
