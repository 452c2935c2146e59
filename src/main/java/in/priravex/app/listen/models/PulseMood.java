package in.priravex.app.listen.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Parse record for a mood pulse. Unlike MessageListen, mood here is a boolean. An unset value
 * reads as false.
 */
@ParseClassName("Pulse_Mood")
public class PulseMood extends ParseObject {
    public static String CHANNEL_ID = "channelID";
    public static String MESSAGE_ID = "messageID";
    public static String PROFILE_ID = "profileID";
    public static String MOOD = "mood";


    public PulseMood(){};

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

    public boolean getMood(){
        return getBoolean(MOOD);
    }

    public void setMood(boolean isMood){
        put(MOOD,isMood);
    }

}
