/*
 * Holds the shared string keys the app passes around: names of values kept in shared preferences,
 * field names in JSON bodies, names of cloud functions with their parameter and reply keys, and a
 * few object attribute keys. Every field is public and static, and all but UPDATE_FLAG are
 * non-final, so any class can read or reassign them and the change is seen app-wide. Some keys
 * carry the same text under different names, such as profileId and channelId, so code using either
 * name reads and writes the same entry.
 */
package in.priravex.app.utils;

import android.app.Activity;

public class Constants {

    /**
     * Keys for the created-at times of messages and media. UPDATE_FLAG is the only final field in
     * the class, so it alone cannot be reassigned at run time.
     */
    public static String MESSAGE_CREATED_AT = "message_create_at";
    public static final String UPDATE_FLAG = "update_flag";
    public static String MEDIA_CREATE_AT = "media_created_at";

    //constants used to store data in shared preferrences

    public static String tempFolder = "priravex";
    /**
     * Saved-state keys: a value must be written and read under the same text, so changing one of
     * these strings loses the data already stored under the old text.
     */
    public static String PROFILE_ID = "profileId";
    public static String channelIDfromPush = "channelIDfromPush";
    public static String directlyLoadedFromAppLaunchMoveToSeach = "directlyLoadedFromAppLaunchMoveToSeach";
    public static String isFirstTime = "isFirstTime";
    public static String SUBSCRIBED_ID  = "subscribedId";
    public static String IS_CHANGE_NUMBER = "changeNumber";
    public static String CAN_BROADCAST = "can_Broadcast";
    public static String OPEN_CHANNEL_ID = "open_channel";
    /**
     * Holds a live Activity in a static field; it starts as null, so a reader must check for null
     * before using it.
     */
    public static Activity OPENED_ACTIVITY = null;

    // key words for Some json fields
    public static String NEW_NUMBER = "newNumber";
    /**
     * JSON field names, so each must match the text on the other side of the exchange exactly.
     */
    public static String OLD_NUMBER = "oldNumber";
    public static String ONLY_NUMBER= "mobileNumber";
    public static String FULL_NAME = "fullName";
    public static String COUNTRY_CODE = "countryCode";
    public static String COUNTRY = "country";

    /**
     * CLOUD_RESPONSE and CLOUDR_CODE both hold the text code, so either constant reads the same
     * field.
     */
    public static String NEXMO_AUTH_KEY = "authKey";
    public static String CLOUD_RESPONSE = "code";
    public static String CLOUD_UPDATE_NUMBER = "updateNumber";
    public static String CLOUD_VERIFY_USER = "verifyUser";
    public static String CLOUD_SEND_PIN = "sendPin";

    //shared preferences

    public static String IS_LIST_OPEN = "is_list_open";
    public static String BROADCAST_CHANNEL_CREATED_AT = "broadcast_channel_created";


    //Keywords for the android communication with cloudfunctions
    public static String CLOUDF_REGISTER_PUSH = "registerPush";

    /**
     * Each group starts with a cloud function name, followed by keys prefixed with that name;
     * CLOUDF_UPDATE_MOOD_PROFILE_ID has the same text as PROFILE_ID.
     */
    public static String CLOUDF_UPDATE_MOOD = "updateMood";
    public static String CLOUDF_UPDATE_MOOD_MESSAGE_ID = "messageId";
    public static String CLOUDF_UPDATE_MOOD_PROFILE_ID = "profileId";
    public static String CLOUDF_UPDATE_MOOD_MOOD = "mood";

    public static String CLOUDF_SUBS_CHANNEL = "channelSubscribe";
    public static String CLOUDF_SUBS_CHANNEL_PROFILE_ID = "profileId";
    public static String CLOUDF_SUBS_CHANNEL_CHANNEL_ID = "channelId";
    public static String CLOUDF_SUBS_CHANNEL_NUMBER = "number";
    public static String CLOUDF_SUBS_INVITEE_NAME = "name";
    public static String CLOUDF_SUBS_CHANNEL_CHANNEL_NAME = "channelName";

    public static String CLOUDR_CODE = "code";
    public static String CLOUDR_MESSAGE = "message";

    public static String CLOUDF_INBOX_MESSAGE = "inboxMessage";
    public static String CLOUDF_INBOX_MESSAGE_CHANNEL = "channel";
    public static String CLOUDF_INBOX_MESSAGE_INBOX = "inbox";
    public static String CLOUDF_INBOX_MESSAGE_NAME = "inbox";


    public static String CLOUDF_NOTIFY_MESSAGE =  "notifyMessage";
    public static String CLOUDF_NOTIFY_MESSAGE_CHANNELID =  "channelId";
    public static String CLOUDF_NOTIFY_MESSAGE_CHANNEL_NAME = "channelName";
    public static String CLOUDF_NOTIFY_MESSAGE_PUSH_MESSAGE = "pushMessage";
    public static String CLOUDF_NOTIFY_MESSAGE_PAYLOAD = "payload";


    public static String CLOUDF_FOLLOW = "follow";
    public static String CLOUDF_REDUCE_FOLLOW_COUNT = "unfollow";
    public static String CLOUDF_FOLLOW_UNFOLLOW_CHANNEL_ID  = "channelId";

    public static String CLOUDF_AUTHOR_LIST = "authorList";
    public static String CLOUDF_AUTHORED_CHANNEL = "authoredChannels";
    public static String CLOUDF_AUTHOR_ACCESS = "authorAccess";

    /**
     * Keys for an object's id, name and image.
     */
    public static String OBJECT_ID = "object_id";
    public static String CHANNEL_NAME = "channel_name";
    public static String CHANNEL_IMAGE = "channel_image";



}
