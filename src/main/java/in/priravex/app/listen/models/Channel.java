package in.priravex.app.listen.models;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

/**
 * Parse-backed channel record. The constants are the stored column keys.
 */
@ParseClassName("Channel")
public class Channel extends ParseObject {
    public static final String CHANNEL_NAME = "Channel_Name";
    public static final String IS_SUBSCRIBED = "Is_Subscribed";
    public static final String FOLLOWING = "Following";
    public static final String PROFILE_PHOTO = "Profile_Photo";
    public static final String PROFILE_ID = "profileID";
    public static final String CHANNEL_ID = "Channel_Id";
    public static final String LISTEN_CHANNEL_ID = "listen_channel_ID";
    public static final String OBJECT_ID = "objectId";
    public static final String REASON = "Deactivate_Reason";
    public static final String IS_VERIFIED = "is_Verified";
    public static final String CODE = "code";
    public static final String TABLE = "Channel";
    public static final String IS_ACTIVE = "IS_ACTIVE";
    public static final String IS_PREMIUM = "IS_PREMIUM";
    public static final String CHANNEL_DESCRIPTION = "Description";
    public static final String PROFILE_SEARCHABLE = "IS_SEARCHABLE";

    public boolean isFromCache = false;
    public Channel() {
    }
    /**
     * Builds an in-memory Channel from a locally cached subscription, and marks it with
     * isFromCache.
     */
    public Channel(SubsChannel subsChannel) {
        isFromCache = true;

        setListenChannelId(subsChannel.getSubscribedChannelId());
        setChannelId(subsChannel.getChannelId());
        setProfileId(subsChannel.getProfileId());
        setChannelName(subsChannel.getChannelName());
        setDeactivateReason(subsChannel.getDeactivateReason());
        setDescription(subsChannel.getDescription());
        setFollowing(subsChannel.getFollowing());
        setIsActive(subsChannel.getIsActive());
        setPhoto(subsChannel.getPhoto());
        setProfileSearchable(subsChannel.getSearchable());
    }

    /**
     * Parse returns false for a missing boolean key, so an unset flag reads as unverified.
     */
    public Boolean getIsVerified() {
        return getBoolean(IS_VERIFIED);
    }

    public void setIsVerified(Boolean isVerified) {
        put(IS_VERIFIED, isVerified);
    }


    /**
     * Falls back to the object id when listen_channel_ID is unset. Callers use this value as the
     * key for subscriptions, badge counts and analytics.
     */
    public String getListenChannelId() {
        String id = getString(LISTEN_CHANNEL_ID);
        return id == null ? getObjectId() : getString(LISTEN_CHANNEL_ID);
    }

    public void setListenChannelId(String listenChannelId) {
        put(LISTEN_CHANNEL_ID, listenChannelId);
    }

    public String getChannelId() {
        return getString(CHANNEL_ID);
    }

    public void setChannelId(String channelId) {
        put(CHANNEL_ID, channelId);
    }


    /**
     * Upper-cases only the first character of the stored name, e.g. "music talk" becomes "Music
     * talk". The stored value is left unchanged. An unset or empty name gives "".
     */
    public String getChannelName() {
        String name = getString(CHANNEL_NAME);
        if (name == null || name.isEmpty()) return "";
        name = name.substring(0, 1).toUpperCase() + name.substring(1);
        return name;
    }

    public void setChannelName(String channelName) {
        put(CHANNEL_NAME, channelName);
    }

    public String getDeactivateReason() {
        return getString(REASON);
    }

    public void setDeactivateReason(String reason) {
        put(REASON, reason);
    }

    public String getDescription() {
        return getString(CHANNEL_DESCRIPTION);
    }

    public void setDescription(String description) {
        put(CHANNEL_DESCRIPTION, description);
    }

    public int getCode() {
        return getInt(CODE);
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

    public boolean getIsActive() {
        return getBoolean(IS_ACTIVE);
    }

    /**
     * Both accessors use the IS_PREMIUM column. Parse reads a missing value as false.
     */
    public boolean IS_PREMIUM() {
        return getBoolean(IS_PREMIUM);
    }

    public void IS_PREMIUM(boolean isPremium) {
        put(IS_PREMIUM, isPremium);
    }
    public boolean getSearchable(){
        return getBoolean(PROFILE_SEARCHABLE);
    }

    public void setProfileSearchable(boolean searchable) {
        put(PROFILE_SEARCHABLE, searchable);
    }
    public String getProfileId() {
        return getString(PROFILE_ID);
    }

    public void setProfileId(String profile_id) {
        put(PROFILE_ID, profile_id);
    }

    public ParseFile getPhoto() {
        return getParseFile(PROFILE_PHOTO);
    }

    public void setPhoto(ParseFile profile_photo) {
        put(PROFILE_PHOTO, profile_photo);
    }

}
