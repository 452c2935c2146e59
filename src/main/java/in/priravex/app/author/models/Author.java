/*
 * Typed accessors for a Parse "Authors" record that ties a profile to a channel and carries active
 * and admin flags plus a deactivation reason. Each getter or setter reads or writes one field
 * under the matching key constant, so renaming a constant changes which server column is used.
 */
package in.priravex.app.author.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

// We create a new subclass of ParseObject
@ParseClassName("Authors")
public class Author extends ParseObject {
    public static final String TABLE = "Authors";
    public static final String IS_ACTIVE = "Is_Active";
    public static final String PROFILE_ID = "profileID";
    public static final String REASON = "Deactivate_Reason";
    public static final String CHANNEL_ID = "channelID";
    public static final String IS_ADMIN = "is_Admin";



    public String getProfileId() {
        return getString(PROFILE_ID);
    }

    public void setProfileId(String profileID) {
         put(PROFILE_ID, profileID) ;

    }

    public void setChannelId(String channelID) {
        put(CHANNEL_ID, channelID);
    }

    public String getChannelId() {
        return getString(CHANNEL_ID);
    }

    public boolean getIsActive() {
        // Parse's getBoolean yields false when the field is absent, so an unset record reads as
        // inactive.
        return getBoolean(IS_ACTIVE);

    }

    public void setIsActive(boolean isActive) {
        put(IS_ACTIVE, isActive);

    }

    public void setReason(String deactivateReason) {
        put(REASON, deactivateReason);

    }

    public String getReason() {
        return getString(REASON);

    }

    public boolean getIsAdmin() {
        return getBoolean(IS_ADMIN);
    }

    public void setIsAdmin(boolean isAdmin) {
        put(IS_ADMIN, isAdmin);
    }

}
