/*
 * Collects the Media table name and the key strings of its columns as constants, with no state or
 * methods.
 */
package in.priravex.app.models;

public class ParseMedia {

    public static final String TABLE = "Media";

    public static final String MESSAGE_ID = "message_id";
    public static final String URL = "url";
    public static final String THUMBNAIL_URL = "thumbnail_url";
    public static final String TYPE = "type";
    public static final String ADDRESS = "address";
    public static final String LOCATION_URL = "location";
    /**
     * Lookups must use this exact stored key string, since the string, not the constant's name, is
     * what matches a column.
     */
    public static final String LAT = "lattitude";
    public static final String LONG = "longitude";
    public static final String CONTACT_NO = "contact_no";
    public static final String CONTACT_NAME = "contact_name";
}
