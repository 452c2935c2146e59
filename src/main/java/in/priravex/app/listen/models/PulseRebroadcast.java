package in.priravex.app.listen.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Parse record for a rebroadcast pulse. It holds only channel, message and profile ids, stored as
 * strings.
 */
@ParseClassName("Pulse_Rebroadcast")
public class PulseRebroadcast extends ParseObject {

    public static String CHANNEL_ID = "channelID";
    public static String MESSAGE_ID = "messageID";
    public static String PROFILE_ID = "profileID";


    public PulseRebroadcast(){};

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

}
