/*
 * Local state of one attached media item: its local and remote paths, an optional contact or
 * location, and the Parse record once the upload succeeds. isLoading starts true until the upload
 * finishes.
 */
package in.priravex.app.message;

public class Media {
    public int mediaType;
    public String remoteContentUrl;
    public String contentUrl;
    public String remoteThumbnailUrl;
    public String thumbnailUrl;
    public Contact contact;
    public Location location;
    public in.priravex.app.broadcast.models.Media parseObject;
    public boolean isLoading = true;

    /**
     * Deletes the Parse record only if an upload created one; otherwise it does nothing.
     */
    public void delete() {
        if (parseObject != null) {
            parseObject.deleteInBackground();
        }
    }
}
