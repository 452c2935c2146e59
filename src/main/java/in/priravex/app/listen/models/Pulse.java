package in.priravex.app.listen.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Parse record for a pulse on a message. The static strings are the column keys, and the channel,
 * message and profile ids are stored as plain strings.
 */
@ParseClassName("Pulse")
public class Pulse extends ParseObject{
    public static String CHANNEL_ID = "channelID";
    public static String MESSAGE_ID = "messageID";
    public static String PROFILE_ID = "profileID";
    public static String APP_PACKAGE = "packageName";

    public Pulse(){};

    public String getChannelID(){
        return getString(CHANNEL_ID);
    }

    public void setChannelID (String borCastChannelID){
        put(CHANNEL_ID,borCastChannelID);
    }

    public String getMessageID(){
        return getString(MESSAGE_ID);
    }

    public void setMessageID (String borCastMessageID){
        put(MESSAGE_ID,borCastMessageID);
    }

    public String getProfileID(){
        return getString(PROFILE_ID);
    }

    public void setProfileID(String profileID){
        put(PROFILE_ID,profileID);
    }

    public String getAppPackage(){
        return getString(APP_PACKAGE);
    }

    public void setAppPackage(String appPackage){
        put(APP_PACKAGE,appPackage);
    }
}
