package in.priravex.app.listen.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Read-only counters from a pulse result. Each getter returns 0 when its key is absent.
 */
@ParseClassName("PulseResponse")
public class PulseResponse extends ParseObject{
    public static String FACEBOOK = "facebook";
    public static String GOOGLE = "google";
    public static String HAPPY_MOOD = "happyMood";
    public static String OTHER = "other";
    public static String SAD_MOOD = "sadMood";
    public static String TWITTER = "twitter";
    public static String WHATS_APP = "whatsapp";
    public static String REBROADCAST = "rebroadcastCount";
    public static String ERROR_CODE = "code";
    public static String MESSAGE = "message";


    public int getFacebook(){
        return getInt(FACEBOOK);
    }

    public int getGoogle(){
        return getInt(GOOGLE);
    }

    public int getHappyMood(){
        return getInt(HAPPY_MOOD);
    }

    public int getOther(){
        return getInt(OTHER);
    }

    public int getSadMood(){
        return getInt(SAD_MOOD);
    }

    public int getTwitter(){
        return getInt(TWITTER);
    }

    public int getWhatsApp(){
        return getInt(WHATS_APP);
    }

    public int getRebroadcast(){
        return getInt(REBROADCAST);
    }
}
