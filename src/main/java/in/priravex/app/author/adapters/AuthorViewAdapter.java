/*
 * Binds a list of channel messages to list rows, each row showing the message text, a grid of
 * media thumbnails, share, rebroadcast and pulse buttons, and either the normal action bar or
 * approval controls. getView inflates a new row only when no recycled one is given. It builds that
 * row's image slots through inflateMediFrame. On every bind it rewires the click listeners to the
 * current position and fills text, media and panels. Pulse figures come from the Parse cloud
 * function pulseCount, and each message carries a pulse state that managePulseState turns into
 * visibility, so showPulse, its callback and the pulse button change that state and then rebind.
 */
package in.priravex.app.author.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.squareup.picasso.Picasso;

import in.priravex.app.R;
import in.priravex.app.author.AuthorChannelActivity;
import in.priravex.app.graphs.BarData;
import in.priravex.app.graphs.GraphView;
import in.priravex.app.listen.models.MessageListen;
import in.priravex.app.listen.models.PulseResponse;
import in.priravex.app.message.MediaFactory;
import in.priravex.app.message.models.ChannelMedia;
import in.priravex.app.message.models.ChannelMessageModel;
import in.priravex.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Callers receive events as positions into the list given to the constructor; every listener is
 * optional and is checked for null at the moment of the click.
 */
public class AuthorViewAdapter extends  BaseAdapter {
    /**
     * Used only as the log tag for the verbose logging below.
     */
    private String tag = "BroadcastMessageAdapter";
    /**
     * Holds the caller's own list reference, so items the caller adds or removes appear after
     * notifyDataSetChanged; the empty list here is replaced in the constructor.
     */
    private ArrayList<ChannelMessageModel> messages = new ArrayList<>();
    private ArrayList<MessageListen> messageListen = new ArrayList<>();
    /**
     * Index k holds the layout for k+1 media, so a count of 3 picks item_media_three; five is the
     * largest single layout.
     */
    private int[] containersIDs = new int[]{R.layout.item_media_one, R.layout.item_media_two, R.layout.item_media_three, R.layout.item_media_four, R.layout.item_media_five};
    /**
     * Ten entries so a media index 0 to 9 can be used directly; indices 5 to 9 repeat img1 to img5
     * because media past the fifth sit in a second inflated layout with the same view IDs.
     * Example: media index 6 maps to img2 inside the second layout.
     */
    private int[] imageIDs = new int[]{R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5, R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5};
    private AdapterClick adapterClick;
    AuthorChannelActivity authorChannelActivity;
    private PulseClickListener pulseClickListener;
    private ShareListener shareListener;
    private RebroadcastListener rebroadcastListener;
    private ApproveListener approveListener;
    private DeclineListener declineListener;
    /**
     * For unapproved messages, chooses between the approve/decline panel and the pending-approval
     * notice.
     */
    private boolean authorIsAdmin;

    public AuthorViewAdapter(ArrayList<ChannelMessageModel> messages, AdapterClick adapterClick, boolean authorIsAdmin ) {
        this.messages = messages;
        this.adapterClick = adapterClick;
        this.authorIsAdmin = authorIsAdmin;
    }
    /**
     * Listeners can be set or replaced at any time, because each click reads the field when it
     * happens rather than when the row was bound.
     */
    public void setOnApproveBtnListener(ApproveListener approveListener){
        this.approveListener =approveListener;
    }
    public void setOnDeclinebtnListener(DeclineListener declineListener){
        this.declineListener = declineListener;
    }
    public void setOnShareClickListener(ShareListener lister) {
        this.shareListener = lister;
    }

    public void setOnRebroadcastClickListener(RebroadcastListener listener) {
        this.rebroadcastListener = listener;
    }

    public void setOnPulseClickListener(PulseClickListener listener) {
        this.pulseClickListener = listener;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    /**
     * Returns null and id 0 for all positions; callers identify rows only through the position
     * passed to the listeners.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Ten view types cover media counts 0 through 9, so the list recycles a row only into a
     * message with the same media count.
     */
    @Override
    public int getViewTypeCount() {
        return 10;
    }

    /**
     * The media count is the view type so that a recycled row already has exactly that many image
     * slots; inflateMediFrame runs only for newly inflated rows.
     */
    @Override
    public int getItemViewType(int position) {
        return messages.get(position).getMedias().size();
    }

    @Override
    public View getView(final int position, View recycleView, final ViewGroup parent) {
        int type = getItemViewType(position);

        final ViewHolder viewHolder;
        // New row: every child view is looked up once and kept on the holder, which is stored as
        // the view's tag for later binds.
        if (recycleView == null) {
            viewHolder = new ViewHolder();
            recycleView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_broadcastmessage_list, parent, false);
            viewHolder.llContainer = (LinearLayout) recycleView.findViewById(R.id.llContainer);
            viewHolder.txtMessage = (EmojiconTextView) recycleView.findViewById(R.id.txtMessage);
            viewHolder.txtViewCounts = (TextView) recycleView.findViewById(R.id.txtViewCounts);
            viewHolder.btnShare = (LinearLayout) recycleView.findViewById(R.id.btnShare);
            viewHolder.btnRebroadcast = (LinearLayout) recycleView.findViewById(R.id.btnRebroadcast);
            viewHolder.btnPulse = (LinearLayout) recycleView.findViewById(R.id.btnPulse);
            viewHolder.rlPulse = (RelativeLayout) recycleView.findViewById(R.id.rlPulse);
            viewHolder.flPulse = (FrameLayout) recycleView.findViewById(R.id.flPulse);

            viewHolder.progressBar = (ProgressBar) recycleView.findViewById(R.id.progressBar);
            viewHolder.grShare = (GraphView) recycleView.findViewById(R.id.grShare);
            viewHolder.grSmiley = (GraphView) recycleView.findViewById(R.id.grSmiley);
            viewHolder.txtReb = (TextView) recycleView.findViewById(R.id.txtReb);
            viewHolder.viewPulse = recycleView.findViewById(R.id.viewPulse);
            viewHolder.errorText = (TextView) recycleView.findViewById(R.id.errorText);
            viewHolder.llbottomPanel = (LinearLayout)recycleView.findViewById(R.id.llbottomPanel);
            viewHolder.llApprovePanel = (LinearLayout)recycleView.findViewById(R.id.llApprovePanel);
            // The approval panel starts hidden; changeBottomPanel decides per message whether to
            // show it.
            viewHolder.llApprovePanel.setVisibility(View.GONE);
            viewHolder.btnApprove = (LinearLayout)recycleView.findViewById(R.id.btnApprove);
            viewHolder.btnDecline = (LinearLayout)recycleView.findViewById(R.id.btnDecline);
            viewHolder.llAuthorPanel =(LinearLayout) recycleView.findViewById(R.id.llAuthorPanel);
            viewHolder.txtPendingApproval = (TextView) recycleView.findViewById(R.id.txtPendingApproval);

            // Image slots are built once for this row's media count; because getItemViewType
            // returns that count, any later message bound into this row has the same number of
            // slots.
            inflateMediFrame(parent.getContext(), type, viewHolder.llContainer, viewHolder);
            recycleView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) recycleView.getTag();
        }
        // Listeners are replaced on every bind because each one captures this bind's position; a
        // recycled row keeping its old listener would report the position of the message it showed
        // before.
        viewHolder.btnApprove.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {

                 if (approveListener != null) {
                 approveListener.onApproveClick(position);
                 }

             }
         });
        viewHolder.btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (declineListener != null) {
                    declineListener.onDeclineClick(position);
                }

            }
        });
        viewHolder.btnRebroadcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rebroadcastListener != null) {
                    rebroadcastListener.onRebroadcastClick(position);
                }
            }
        });

        viewHolder.btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareListener != null) {
                    shareListener.onShareClick(position);
                }
            }
        });
        // Pulse visibility is rebuilt from the message's stored state on every bind, because
        // recycled rows keep the visibility of whatever message they showed before. Graphs that
        // hold another message's figures (or none) are loaded again for a shown pulse.
        viewHolder.message = messages.get(position);
        // Example: a message in state 1 whose figures this holder does not hold goes to showPulse,
        // which sets state 3, so managePulseState below shows the progress bar until the callback
        // draws the graphs.
        if (messages.get(position).getState() == 1 && viewHolder.pulseMessage != messages.get(position)) {
            showPulse(viewHolder, parent.getContext(), messages.get(position));
        }
        managePulseState(viewHolder, messages.get(position));
        // Final copy so the click listener can reach this holder.
        final ViewHolder holder = viewHolder;
        // The click toggles by the frame's current visibility, so a frame showing an error or the
        // progress bar also counts as open and is hidden. notifyDataSetChanged then rebinds every
        // row, and managePulseState applies the new state; for state 2 the whole pulse area goes
        // GONE.
        viewHolder.btnPulse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pulseClickListener != null) {
                    pulseClickListener.onPulseClick(position, true);
                }
                if (holder.flPulse.getVisibility() == View.VISIBLE) {
                    hidePulse(messages.get(position));
                } else {
                    showPulse(holder, parent.getContext(), messages.get(position));
                }
                notifyDataSetChanged();
            }
        });

        // The text is set on every bind, since a recycled row still holds the previous message's
        // text.
        viewHolder.txtMessage.setText(messages.get(position).getMessage());

        setMediaFrame(messages.get(position),viewHolder, parent.getContext());

        // A tap anywhere on the row outside the buttons reports the position to adapterClick.
        recycleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapterClick != null) {
                    adapterClick.onClickItem(position);
                }
            }
        });
        return recycleView;
    }
    // pulse states: 0 error, 1 shown, 2 hidden, 3 loading
    private void managePulseState(final ViewHolder viewHolder, ChannelMessageModel message) {
        // All five pulse views are set for each known state, so none keeps a visibility left from
        // the message the row showed before; any other state value leaves them as they are.
        switch (message.getState()) {
            case 0:
                viewHolder.flPulse.setVisibility(View.VISIBLE);
                viewHolder.viewPulse.setVisibility(View.VISIBLE);
                viewHolder.rlPulse.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.errorText.setVisibility(View.VISIBLE);
                viewHolder.errorText.setText(message.getErrorMessage());

                break;
            case 1:
                viewHolder.flPulse.setVisibility(View.VISIBLE);
                viewHolder.viewPulse.setVisibility(View.VISIBLE);
                viewHolder.rlPulse.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.errorText.setVisibility(View.GONE);

                break;
            case 2:
                viewHolder.flPulse.setVisibility(View.GONE);
                viewHolder.viewPulse.setVisibility(View.GONE);
                viewHolder.rlPulse.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.errorText.setVisibility(View.GONE);
                break;
            case 3:
                viewHolder.flPulse.setVisibility(View.VISIBLE);
                viewHolder.viewPulse.setVisibility(View.VISIBLE);
                viewHolder.rlPulse.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.errorText.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the loading look at once and marks the message as state 3 before the request. A rebind
     * during the request then keeps showing progress rather than starting a second request,
     * because the reload in getView only runs for state 1.
     */
    private void showPulse(final ViewHolder viewHolder, final Context context, final ChannelMessageModel message) {
        viewHolder.flPulse.setVisibility(View.VISIBLE);
        viewHolder.viewPulse.setVisibility(View.VISIBLE);
        viewHolder.progressBar.setVisibility(View.VISIBLE);
        viewHolder.errorText.setVisibility(View.GONE);
        Map<String, String> messageMap = new HashMap<>();
        // The cloud function receives the message id under the key messageId and answers with a
        // map from keys to integer counts.
        messageMap.put("messageId", message.getMessageID());
        message.setState(3);
        // The callback writes to the holder captured here while it still shows this message.
        // Otherwise the pulse stays shown and the next bind of the message loads it again.
        ParseCloud.callFunctionInBackground("pulseCount", messageMap, new FunctionCallback<HashMap<String, Integer>>() {
            @Override
            public void done(final HashMap<String, Integer> response, ParseException e) {
                if (viewHolder.message != message) {
                    // The result is dropped whether the call succeeded or failed.
                    message.setState(1);
                    notifyDataSetChanged();
                    return;
                }
                viewHolder.progressBar.setVisibility(View.GONE);
                // Both error paths end in state 0 and store their text on the message, so
                // managePulseState can show it on later binds. An exception gives its localized
                // message, and a response holding ERROR_CODE gives the fixed text below.
                if (e != null) {
                    e.printStackTrace();
                    viewHolder.errorText.setVisibility(View.VISIBLE);
                    viewHolder.errorText.setText(e.getLocalizedMessage());
                    message.setErrorMessage(e.getLocalizedMessage());
                    message.setState(0);
                } else {
                    if (response.containsKey(PulseResponse.ERROR_CODE)) {
                        String errorMessage = "Sorry, there is no pulse for this message for now, \n Why don't you try later";
                        viewHolder.errorText.setVisibility(View.VISIBLE);
                        viewHolder.errorText.setText(errorMessage);
                        message.setErrorMessage(errorMessage);
                        message.setState(0);

                    } else {
                        // Success: the message moves to state 1 and the figures are drawn straight
                        // into this holder, without a rebind.
                        message.setState(1);
                        viewHolder.rlPulse.setVisibility(View.VISIBLE);
                        // Both graphs pass the same spacing of 8 to each bar.
                        int spacing = 8;
                        int moodSpacing = 8;
                        // The mood graph gets two bars, happy first with 0 as second argument and
                        // sad with 1. These two counts and the rebroadcast count are read without
                        // a containsKey check, unlike the share counts.
                        BarData smileData = new BarData(response.get(PulseResponse.HAPPY_MOOD), 0);
                        smileData.setSpacing(moodSpacing);
                        smileData.setResID(R.drawable.ic_pulse_smile);
                        smileData.setColor(context.getResources().getColor(R.color.smile_happy));

                        BarData sadData = new BarData(response.get(PulseResponse.SAD_MOOD), 1);
                        sadData.setSpacing(moodSpacing);
                        sadData.setResID(R.drawable.ic_pulse_sad);
                        sadData.setColor(context.getResources().getColor(R.color.smile_sad));
                        ArrayList<BarData> moodsData = new ArrayList<>();
                        moodsData.add(smileData);
                        moodsData.add(sadData);
                        viewHolder.grSmiley.show(moodsData);
                        // Each share bar starts at a zero count and is replaced only when the
                        // response has that key, so a platform with no entry still draws a bar.
                        // Example: a response with only FACEBOOK set to 4 gives first arguments 4,
                        // 0, 0, 0, 0 in the order added below.
                        BarData fbdata = new BarData(0, 0);
                        if (response.containsKey(PulseResponse.FACEBOOK)) {
                            fbdata = new BarData(response.get(PulseResponse.FACEBOOK), 0);
                        }
                        fbdata.setSpacing(spacing);
                        fbdata.setResID(R.drawable.ic_pulse_fb);
                        fbdata.setColor(context.getResources().getColor(R.color.pulse_fb));

                        BarData twdata = new BarData(0, 0);
                        if (response.containsKey(PulseResponse.TWITTER)) {
                            twdata = new BarData(response.get(PulseResponse.TWITTER), 0);
                        }
                        twdata.setSpacing(spacing);
                        twdata.setResID(R.drawable.ic_pulse_twitter);
                        twdata.setColor(context.getResources().getColor(R.color.pulse_twitter));

                        BarData gpdata = new BarData(0, 0);
                        if (response.containsKey(PulseResponse.GOOGLE)) {
                            gpdata = new BarData(response.get(PulseResponse.GOOGLE), 0);
                        }
                        gpdata.setSpacing(spacing);
                        gpdata.setResID(R.drawable.ic_pulse_gmail);
                        gpdata.setColor(context.getResources().getColor(R.color.pulse_gplus));

                        BarData watsAppdata = new BarData(0, 0);
                        if (response.containsKey(PulseResponse.WHATS_APP)) {
                            watsAppdata = new BarData(response.get(PulseResponse.WHATS_APP), 0);
                        }
                        watsAppdata.setSpacing(spacing);
                        watsAppdata.setResID(R.drawable.ic_pulse_whatsapp);
                        watsAppdata.setColor(context.getResources().getColor(R.color.pulse_watsapp));

                        BarData more = new BarData(0, 0);
                        if (response.containsKey(PulseResponse.OTHER)) {
                            more = new BarData(response.get(PulseResponse.OTHER), 0);
                        }
                        more.setSpacing(spacing);
                        more.setResID(R.drawable.ic_pulse_more);
                        more.setColor(context.getResources().getColor(R.color.pulse_more));

                        // The order of this list is the order handed to grShare.show: Facebook,
                        // Twitter, Google, WhatsApp, then other.
                        ArrayList<BarData> shareData = new ArrayList<>();
                        shareData.add(fbdata);
                        shareData.add(twdata);
                        shareData.add(gpdata);
                        shareData.add(watsAppdata);
                        shareData.add(more);
                        viewHolder.grShare.show(shareData);
                        // The rebroadcast count is shown as text formatted by Utils.valueCount.
                        viewHolder.txtReb.setText(Utils.valueCount(response.get(PulseResponse.REBROADCAST)));
                        // Recorded last and only on success, so getView skips the reload while
                        // this holder keeps these figures; after an error pulseMessage keeps its
                        // earlier value.
                        viewHolder.pulseMessage = message;

                    }
                }
            }
        });
    }

    /**
     * Only changes the state; the caller's notifyDataSetChanged applies it through
     * managePulseState.
     */
    private void hidePulse(ChannelMessageModel messageModel) {
        messageModel.setState(2);
    }

    /**
     * A count of 0 leaves imageViews null and adds nothing, which setMediaFrame tolerates because
     * it loops only over existing media. Up to five media use one layout sized to the count, and
     * six or more use the five-image layout plus a second layout for the rest.
     */
    private void inflateMediFrame(final Context context, int mediaCount, LinearLayout container, ViewHolder viewHolder) {
        if (mediaCount > 0) {
            viewHolder.imageViews = new ImageView[mediaCount];
            if (mediaCount > 5) {
                // The first five slots come from the five-image layout; looping downward from 4
                // fills the same entries as an upward loop would.
                LinearLayout layoutOne = (LinearLayout) LayoutInflater.from(context).inflate(containersIDs[4], container, false);
                for (int i = 4; i >= 0; i--) {
                    viewHolder.imageViews[i] = (ImageView) layoutOne.findViewById(imageIDs[i]);
                    Log.v(tag, "inflateMediFrame" + String.valueOf(viewHolder.imageViews[i]));
                }

                // Example: 7 media picks containersIDs[1], item_media_two, and fills indices 5 and
                // 6 from its img1 and img2.
                LinearLayout layoutTwo = (LinearLayout) LayoutInflater.from(context).inflate(containersIDs[mediaCount - 6], container, false);
                for (int i = 5; i < mediaCount; i++) {
                    viewHolder.imageViews[i] = (ImageView) layoutTwo.findViewById(imageIDs[i]);
                    Log.v(tag, "inflateMediFrame2" + String.valueOf(viewHolder.imageViews[i]));
                }
                container.addView(layoutOne);
                container.addView(layoutTwo);
            } else {
                // Example: 3 media picks containersIDs[2], item_media_three, filling slots 0 to 2
                // from img1 to img3.
                LinearLayout layoutOne = (LinearLayout) LayoutInflater.from(context).inflate(containersIDs[mediaCount - 1], container, false);
                for (int i = 0; i < mediaCount; i++) {

                    viewHolder.imageViews[i] = (ImageView) layoutOne.findViewById(imageIDs[i]);
                    Log.v(tag, "inflateMediFrame3" + String.valueOf(viewHolder.imageViews[i]));
                }
                container.addView(layoutOne);
            }
        }
    }

    /**
     * Loads each media item into the image slot of the same index, so the slot count from
     * inflateMediFrame must equal the media count; the view type keeps these equal.
     */
    private void setMediaFrame(final  ChannelMessageModel message, ViewHolder viewHolder, final Context context) {
        int mediaCount = message.getMedias().size();
        // Bottom panels are set for every message, a text-only one included.
        changeBottomPanel(message,viewHolder, context);
        if (mediaCount > 0) {
            for (int i = 0; i < mediaCount; i++) {
                Log.v(tag, "setMediaFrame " + i);
                Log.v(tag, "approval check "+message.getIsApproved());
                final ChannelMedia media = message.getMedias().get(i);
                Log.v(tag, "is approved here "+message.getIsApproved());


                Log.v(tag, "crashedHere ");
                // Media types not listed here leave the slot's image as it was.
                switch (media.getType()) {
                    // media types shown by their thumbnail
                    case MediaFactory.MEDIA_IMAGE:
                    case MediaFactory.MEDIA_VIDEO:
                    case MediaFactory.MEDIA_HANDWRITING:
                    case MediaFactory.MEDIA_CAMERA:
                        Log.v(tag, "getThumbnailUrl: " + media.getThumbnailUrl() + "ImageView " + String.valueOf(viewHolder.imageViews[i]));
                        Picasso.with(context).load(media.getThumbnailUrl()).fit().centerCrop().into(viewHolder.imageViews[i]);
                        break;
                    case MediaFactory.MEDIA_CONTACT:
                        // A contact with no thumbnail URL falls back to a bundled contact icon.
                        if (media.getThumbnailUrl() != null) {
                            Log.v(tag, "MEDIA_CONTACT: " + media.getThumbnailUrl());
                            Picasso.with(context).load(media.getThumbnailUrl()).fit().centerCrop().into(viewHolder.imageViews[i]);
                        } else {
                            viewHolder.imageViews[i].setImageResource(R.drawable.ic_media_type_contact);
                        }
                        break;
                    case MediaFactory.MEDIA_LOCATION:
                        // The location value is used as an image URL with a size parameter of
                        // 400x400 appended, then fitted and cropped like the thumbnails.
                        Picasso.with(context).load(media.getLocation() + "&size=400x400").fit().centerCrop().into(viewHolder.imageViews[i]);
                        break;

                    case MediaFactory.MEDIA_AUDIO:
                        // Audio has no picture, so a bundled icon stands in for it.
                        viewHolder.imageViews[i].setImageResource(R.drawable.ic_media_type_audio);
                        break;
                    default:
                        break;
                }


            }
        }
    }
    /**
     * One per inflated row, kept as the row's tag; holds the looked-up views, the image slots and
     * the two message references used by the pulse logic.
     */
    public class ViewHolder {
        private FrameLayout flPulse;
        private RelativeLayout rlPulse;
        private LinearLayout llContainer;
        private EmojiconTextView txtMessage;
        private TextView txtViewCounts;
        private LinearLayout btnShare;
        private LinearLayout btnRebroadcast;
        private LinearLayout btnPulse;
        private GraphView grShare;
        private GraphView grSmiley;

        private ProgressBar progressBar;
        private TextView txtReb;
        private View viewPulse;
        private TextView errorText;
        private ImageView[] imageViews;
        /**
         * The message the row shows, and the one whose figures the pulse graphs hold.
         */
        private ChannelMessageModel message, pulseMessage;
        private LinearLayout llbottomPanel;
        private LinearLayout txtAprroval;
        private LinearLayout llApprovePanel;
        private LinearLayout btnApprove;
        private LinearLayout btnDecline;
        private LinearLayout llAuthorPanel;
        private TextView txtPendingApproval;


    }

    /**
     * Fired when the row itself is tapped, with that bind's position.
     */
    public interface AdapterClick {
        public void onClickItem(int position);
    }


    public interface ShareListener {
        void onShareClick(int position);
    }

    public interface RebroadcastListener {
        void onRebroadcastClick(int position);
    }

    /**
     * The adapter's pulse button passes true as isVisible, before it toggles the frame.
     */
    public interface PulseClickListener {
        void onPulseClick(int position, boolean isVisible);
    }

    /**
     * Wired to the approve and decline buttons, which are shown only for unapproved messages when
     * authorIsAdmin is true.
     */
    public interface ApproveListener{
        void onApproveClick(int position);
    }

    public interface DeclineListener{
        void onDeclineClick(int position);
    }
    /**
     * The four checks run in order and later ones override earlier ones. For an unapproved message
     * with authorIsAdmin true, the action bar hides, the approve panel shows and the author panel
     * is not touched. With authorIsAdmin false, the second check hides the approve panel and shows
     * the pending-approval text instead. An approved message shows the action bar and hides both
     * other panels, whatever authorIsAdmin is.
     */
    private void changeBottomPanel(ChannelMessageModel message,ViewHolder viewHolder, Context context) {

        //author hasn't approved the message yet...
        Log.v(tag, "Author in adapter  "+authorIsAdmin);

        if(!message.getIsApproved()){
            viewHolder.llbottomPanel.setVisibility(View.GONE);
            viewHolder.llApprovePanel.setVisibility(View.VISIBLE);
        }
        //user isn't the author and the author hasn't approved the message yet
        if(!authorIsAdmin && !message.getIsApproved()){
            viewHolder.llApprovePanel.setVisibility(View.GONE);
            viewHolder.llAuthorPanel.setVisibility(View.VISIBLE);
            viewHolder.txtPendingApproval.setText(context.getResources().getString(R.string.author_is_user_waiting_approval));
        }
        //author has approved the message
        if(message.getIsApproved()){
            viewHolder.llbottomPanel.setVisibility(View.VISIBLE);
            viewHolder.llApprovePanel.setVisibility(View.GONE);
            viewHolder.llAuthorPanel.setVisibility(View.GONE);
        }
        // message is approved and user isn't the author of the channel
        if(!authorIsAdmin && message.getIsApproved()){
            viewHolder.llAuthorPanel.setVisibility(View.GONE);
            viewHolder.llbottomPanel.setVisibility(View.VISIBLE);
        }
    }


}
