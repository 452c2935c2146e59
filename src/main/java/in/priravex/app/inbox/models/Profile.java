/*
 * Typed wrapper over the server's Profile rows. Each getter reads, and each setter puts, one
 * column named by the key constants: text for name, number and removal reason, a Parse file for
 * the photo, and booleans for the do-not-disturb and removal flags. Setters only change the local
 * object, and the values reach the server when a caller saves it.
 */
package in.priravex.app.inbox.models;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

/**
 * The annotation ties this subclass to the server class whose name equals TABLE.
 */
@ParseClassName("Profile")
public class Profile extends ParseObject {

    public static final String TABLE = "Profile";

    public static final String OBJECT_ID = "objectId";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String PROFILE_PHOTO = "profile_Photo";
    public static final String REMOVE_ACCOUNT = "remove_Account";
    public static final String REASON_REMOVE = "reason_Remove";
    /**
     * The settings dialog treats a true value in this column as "On" and false as "Off".
     */
    public static final String DND_STATUS = "dnd_Off";

    public Profile()
    {

    }

    public String getName() {
        return getString(NAME);
    }

    public void setName(String name) {
        put(NAME, name);
    }

    public String getNumber() {
        return getString(NUMBER);
    }

    public void setNumber(String number) {
        put(NUMBER, number);
    }
    public ParseFile getProfilePhoto() {
        return getParseFile(PROFILE_PHOTO);
    }

    public void setProfilePhoto(ParseFile photo) {
        put(PROFILE_PHOTO, photo);
    }
    public String getReasonRemove() {
        return getString(REASON_REMOVE);
    }

    public void setReasonRemove(String removeReason) {
        put(REASON_REMOVE, removeReason);
    }

    /**
     * Parse's getBoolean returns false when the column is unset, so a profile that never stored a
     * value reads as off.
     */
    public boolean getDndStatus() {
        return getBoolean(DND_STATUS);
    }

    public void setDndStatus(boolean dnd) {
        put(DND_STATUS, dnd);
    }
    /**
     * Also false when unset; the settings removal flow writes true here together with the reason.
     */
    public boolean getRemoveAccount() {
        return getBoolean(REMOVE_ACCOUNT);
    }

    public void setRemoveAccount(boolean removeAccount) {
        put(REMOVE_ACCOUNT, removeAccount);
    }


}
