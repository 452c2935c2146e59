/*
 * Binds a Parse object subclass to the Priravex_User table and gives typed getters and setters for
 * five string fields, each reading or writing the object's key-value data through one key
 * constant.
 */
package in.priravex.app.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * This name and TABLE must stay equal, since the Parse SDK binds this subclass to the Priravex_User
 * table through it.
 */
@ParseClassName("Priravex_User")
public class User extends ParseObject{

    public static final String TABLE = "Priravex_User";

    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String OS = "os";
    /**
     * The constant is named ID but the stored key is uniqueId, which getUniqueId and setUniqueId
     * use.
     */
    public static final String ID = "uniqueId";
    public static final String PROFILE_ID = "profileId";

    /**
     * getString gives null when the key is missing or holds a non-string value.
     */
    public String getNumber() {
        return getString(NUMBER);
    }

    /**
     * put changes only the in-memory object; the value reaches the server when the object is
     * saved.
     */
    public void setNumber(String number) {
        put(NUMBER, number);
    }

    public String getName() {
        return getString(NAME);
    }

    public void setName(String name) {
        put(NAME, name);
    }

    public String getOs() {
        return getString(OS);
    }

    public void setOs(String os) {
        put(OS, os);
    }

    public String getUniqueId() {
        return getString(ID);
    }

    public void setUniqueId(String uniqueId) {
        put(ID, uniqueId);
    }

    public String getProfileId() {
        return getString(PROFILE_ID);
    }

    public void setProfileId(String profileId) {
        put(PROFILE_ID, profileId);
    }
}
