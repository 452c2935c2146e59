package in.priravex.app.push;

public class PushData {
    private String alert;
    private String payload;
    private String push_hash;
    private String title;
    private int type;

    public static final int CHANNEL_SUBSCRIBE = 1;
    public static final int INVITE_AUTHOR = 2;
    public static final int NOTIFY_MESSAGE = 3;

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getPush_hash() {
        return push_hash;
    }

    public void setPush_hash(String push_hash) {
        this.push_hash = push_hash;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
