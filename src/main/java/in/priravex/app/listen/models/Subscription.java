/*
 * Parse record in the "Channel_Subscription" class that links a profile to a channel by storing
 * both ids as strings.
 */
package in.priravex.app.listen.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Channel_Subscription")
public class Subscription extends ParseObject {
    public static final String CHANNEL_ID = "Channel_Id";
    public static final String PROFILE_ID = "profileId";
    public static final String TABLE = "Channel_Subscription";

    public Subscription() {
        // A default constructor is required.
    }

    public String getChannelId() {
        return getString(CHANNEL_ID);
    }

    /**
     * The argument is stored under the Channel_Id column, whatever kind of id the caller passes.
     */
    public void setChannelId(String objectId) {
        put(CHANNEL_ID, objectId);
    }

    public String getProfileId() {
        return getString(PROFILE_ID);
    }

    public void setProfileId(String ProfileId) {
        put(PROFILE_ID, ProfileId);
    }

}
