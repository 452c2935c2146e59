/*
 * Maps the Parse class "Media" to typed getters and setters, with each field stored under one of
 * the key constants. Despite the method names, the content and thumbnail are ParseFile references
 * rather than URL strings. VideoFragment reads the same "url" key when it downloads a video. The
 * copy constructor builds a new, unsaved object from an existing one.
 */
package in.priravex.app.broadcast.models;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

/**
 * This class represents a media item sent from a channel
 *
 */

@ParseClassName("Media")
public class Media extends ParseObject {

    public static final String ADDRESS = "address";
    public static final String CONTACT_NAME = "contact_name";
    public static final String CONTACT_NO = "contact_no";
    /**
     * The stored key is spelled "lattitude". Rows written elsewhere must use this exact spelling,
     * or getLat returns 0.
     */
    public static final String LAT = "lattitude";
    public static final String LONG = "longitude";
    public static final String LOCATION_URL = "location";
    public static final String MESSAGE_ID = "message_id";
    public static final String MESSAGES = "message";
    public static final String TYPE = "type";
    public static final String URL = "url";
    public static final String THUMBNAIL_URL = "thumbnail_url";

    public Media() {
    }

    /**
     * Object-valued fields are copied only when present, so the copy leaves them unset instead of
     * putting null. Type, lat and long are copied unconditionally. Because Parse returns 0 for an
     * unset number, a source without a latitude gives a copy whose lattitude is stored as 0.0. The
     * ParseFile references are put as they are, so both objects point at the same files.
     */
    public Media(Media media) {

        if (media.getContentUrl() != null) {
            setContentUrl(media.getContentUrl());
        }

        if (media.getThumbnailUrl() != null) {
            setThumbnailUrl(media.getThumbnailUrl());
        }

        setType(media.getType());
        setLat(media.getLat());
        setLong(media.getLong());

        if (media.getAddress() != null) {
            setAddress(media.getAddress());
        }

        if (media.getLocationUrl() != null) {
            setLocationUrl(media.getLocationUrl());
        }

        if (media.getContactName() != null) {
            setContactName(media.getContactName());
        }

        if (media.getContactNo() != null) {
            setContactNo(media.getContactNo());
        }

        if (media.getMessageId() != null) {
            setMessageId(media.getMessageId());
        }

        if (media.getMessages() != null) {
            setMessages(media.getMessages());
        }
    }

    /**
     * Returns the file handle stored under url, or null when the row has none.
     */
    public ParseFile getContentUrl() {
        return getParseFile(URL);
    }

    public void setContentUrl(ParseFile value) {
        put(URL, value);
    }

    public ParseFile getThumbnailUrl() {
        return getParseFile(THUMBNAIL_URL);
    }

    public void setThumbnailUrl(ParseFile value) {
        put(THUMBNAIL_URL, value);
    }

    public int getType() {
        return getInt(TYPE);
    }

    public void setType(int value) {
        put(TYPE, value);
    }


    public double getLat() {
        return getDouble(LAT);
    }

    public void setLat(double lat) {
        put(LAT, lat);
    }


    public double getLong() {
        return getDouble(LONG);
    }

    public void setLong(double lon) {
        put(LONG, lon);
    }


    public String getAddress() {
        return getString(ADDRESS);
    }

    public void setAddress(String address) {
        put(ADDRESS, address);
    }

    public String getLocationUrl() {
        return getString(LOCATION_URL);
    }

    public void setLocationUrl(String locationUrl) {
        put(LOCATION_URL, locationUrl);
    }


    public String getContactName() {
        return getString(CONTACT_NAME);
    }

    public void setContactName(String name) {
        put(CONTACT_NAME, name);
    }

    public String getContactNo() {
        return getString(CONTACT_NO);
    }

    public void setContactNo(String contactNo) {
        put(CONTACT_NO, contactNo);
    }

    public String getMessageId() {
        return  getString(MESSAGE_ID);
    }

    public void setMessageId(String messageId) {
        put(MESSAGE_ID, messageId);
    }

    public void setMessages(String message) {
        put(MESSAGES, message);
    }

    public String getMessages() {
        return getString(MESSAGES);
    }
}
