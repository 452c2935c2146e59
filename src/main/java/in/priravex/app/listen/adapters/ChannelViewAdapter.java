package in.priravex.app.listen.adapters;

import android.content.Intent;

import in.priravex.app.broadcast.adapters.BroadcastMessageAdapter;
import in.priravex.app.listen.ListenChannelView;
import in.priravex.app.listen.SelectChannel;
import in.priravex.app.message.models.ChannelMessageModel;

import java.util.ArrayList;

/**
 * The rows of a listener's channel feed. They are the broadcast rows, drawn for a reader who is not
 * an admin; AdapterClick is the one of BroadcastMessageAdapter. Share goes to the feed's
 * shareContent, and rebroadcast lets the reader pick one of his own channels in SelectChannel.
 */
public class ChannelViewAdapter extends BroadcastMessageAdapter {

    private ArrayList<ChannelMessageModel> messages;
    private ListenChannelView host;

    public ChannelViewAdapter(ArrayList<ChannelMessageModel> messages, AdapterClick adapterClick, ListenChannelView listenChannelView) {
        super(messages, adapterClick, false);
        this.messages = messages;
        this.host = listenChannelView;

        // A null package opens the app grid; the two quick buttons share straight to their app.
        setOnShareClickListener(new ShareListener() {
            @Override
            public void onShareClick(int position) {
                host.shareContent(position, null);
            }
        });
        setOnFaceBookShareClickListener(new FaceBookShareListener() {
            @Override
            public void onFaceBookShareClick(int position) {
                host.shareContent(position, "com.facebook.katana");
            }
        });
        setOnWhatsAppShareClickListener(new WhatsAppShareListener() {
            @Override
            public void onWhatsAppShareClick(int position) {
                host.shareContent(position, "com.whatsapp");
            }
        });

        // Only a reader allowed to broadcast has channels to rebroadcast into. The position comes
        // back with the picked channel and the feed rebroadcasts that message.
        setOnRebroadcastClickListener(new RebroadcastListener() {
            @Override
            public void onRebroadcastClick(int position) {
                if ("true".equals(messages.get(position).getCanBroadcast())) {
                    Intent selectChannel = new Intent(host, SelectChannel.class);
                    selectChannel.putExtra(SelectChannel.MESSAGE_POSITION, position);
                    host.startActivityForResult(selectChannel, ListenChannelView.SELECT_CHANNEL);
                }
            }
        });
    }
}
