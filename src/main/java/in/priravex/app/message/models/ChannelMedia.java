package in.priravex.app.message.models;

import in.priravex.app.broadcast.models.Media;

import java.io.Serializable;

/**
 * A flat copy of one Media row, free of Parse objects, so it can go into an Intent or a fragment's
 * arguments and be kept as JSON inside a cached message. Files are kept as their URLs, and the
 * coordinates as text.
 */
public class ChannelMedia implements Serializable {

    /**
     * One of the MediaFactory codes, e.g. 1000 image, 1004 location.
     */
    private int type;
    private String contentUrl;
    private String thumbnailUrl;
    private String location;
    private String lattitude;
    private String longitude;
    private String address;
    private String contactName;
    private String contactNo;
    private String objectID;

    public ChannelMedia(Media media) {
        type = media.getType();
        if (media.getContentUrl() != null) {
            contentUrl = media.getContentUrl().getUrl();
        }
        if (media.getThumbnailUrl() != null) {
            thumbnailUrl = media.getThumbnailUrl().getUrl();
        }
        location = media.getLocationUrl();
        lattitude = String.valueOf(media.getLat());
        longitude = String.valueOf(media.getLong());
        address = media.getAddress();
        contactName = media.getContactName();
        contactNo = media.getContactNo();
        objectID = media.getObjectId();
    }

    public int getType() {
        return type;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * The static map URL of a location; callers append "&size=WxH".
     */
    public String getLocation() {
        return location;
    }

    public String getLattitude() {
        return lattitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getContactName() {
        return contactName;
    }

    /**
     * "type:number" pairs separated by ";", e.g. "2:111;1:222".
     */
    public String getContactNo() {
        return contactNo;
    }

    /**
     * The objectId of the Media row, used to download its file.
     */
    public String getObjectID() {
        return objectID;
    }
}
