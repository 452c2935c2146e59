/*
 * Binds a list of channel messages to list rows, each showing the text, a creation time, a grid of
 * media thumbnails, action buttons and a pulse panel of mood and share bar graphs fetched from a
 * Parse cloud function. getView creates or reuses a row through ViewHolder. inflateMediFrame
 * builds the row's media frame once for its view type, which is the media count, and setMediaFrame
 * fills it on each bind. Button taps are passed by position to optional listener interfaces. The
 * pulse panel follows a state number kept on each message: showPulse and hidePulse change it, and
 * managePulseState draws it during getView, so every state change is followed by
 * notifyDataSetChanged. The message's approval flag and the admin flag choose between the bottom
 * action panel, the approve/decline panel and a pending notice.
 */
package in.priravex.app.broadcast.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import in.priravex.app.listen.models.PulseResponse;
import in.priravex.app.message.MediaFactory;
import in.priravex.app.message.models.ChannelMedia;
import in.priravex.app.message.models.ChannelMessageModel;
import in.priravex.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BroadcastMessageAdapter extends BaseAdapter {
    /**
     * All listeners are optional: every click handler checks for null first, so a tap on a button
     * whose listener was never set does nothing.
     */
    private ApproveListener approveListener;
    private DeclineListener declineListener;
    private FaceBookShareListener faceBookShareListener;
    private WhatsAppShareListener whatsAppShareListener;
    private ShareListener shareListener;
    private RebroadcastListener rebroadcastListener;
    private PulseClickListener pulseClickListener;
    private String authorProfileId;
    private Context context;
    AuthorChannelActivity authorChannelActivity;
    private String tag = "BroadcastMessageAdapter";
    /**
     * Holds only until the constructor runs, which replaces it with the caller's own list
     * reference.
     */
    private ArrayList <ChannelMessageModel> messages = new ArrayList<ChannelMessageModel>();
    private AdapterClick adapterClick;
    /**
     * Reassigned to the message at each bound position in getView and read by the approval checks
     * that follow, so it always refers to the last message bound, not to any particular row.
     */
    private ChannelMessageModel message = new ChannelMessageModel();
    /**
     * When false, an unapproved message shows the pending-approval notice in place of the approve
     * and decline buttons.
     */
    private boolean authorIsAdmin;

    /**
     * Frame layouts indexed by media count minus one, e.g. index 2 is the frame for three medias.
     */
    private int[] containersIDs={
            R.layout.item_media_one,
            R.layout.item_media_two,
            R.layout.item_media_three,
            R.layout.item_media_four,
            R.layout.item_media_five
    };
    /**
     * Ten entries whose second five repeat the first, so image slots 5 to 9 are looked up in the
     * second frame under the same ids as slots 0 to 4, e.g. slot 6 resolves img2.
     */
    private int[] imageIDs ={
            R.id.img1,
            R.id.img2,
            R.id.img3,
            R.id.img4,
            R.id.img5,
            R.id.img1,
            R.id.img2,
            R.id.img3,
            R.id.img4,
            R.id.img5,
    };


    public BroadcastMessageAdapter(ArrayList<ChannelMessageModel> messages, AdapterClick adapterClick, boolean isAuthorAdmin){
        // Java stores the reference, so the adapter reads the caller's list and shows the caller's
        // later changes after notifyDataSetChanged.
        this.messages = messages;
        this.adapterClick = adapterClick;
        this.authorIsAdmin = isAuthorAdmin;
    }

    /**
     * Listens to approve button event
     */
    public void setOnApproveBtnListener(ApproveListener approveListener){
        this.approveListener = approveListener;
    }
    /**
     * Listens to decline button event
     */
    public void setOnDeclinebtnListener(DeclineListener declineListener){
        this.declineListener = declineListener;
    }

    /**
     * Listens to Facebook share click listener
     */
    public void setOnFaceBookShareClickListener(FaceBookShareListener faceBookShareListener) {
        this.faceBookShareListener = faceBookShareListener;
    }
    /**
     * Listens to WhatsApp share click listener
     */
    public void setOnWhatsAppShareClickListener(WhatsAppShareListener whatsAppShareListener) {
        this.whatsAppShareListener = whatsAppShareListener;
    }
    /**
     * Listens to Share button event
     */
    public void setOnShareClickListener(ShareListener shareListener) {
        this.shareListener = shareListener;
    }

    /**
     * Listens to Rebroadcast button event
     */
    public void setOnRebroadcastClickListener(RebroadcastListener rebroadcastListener){
        this.rebroadcastListener = rebroadcastListener;
    }
    /**
     * Listens to pulse button event
     */
    public void setOnPulseClickListener(PulseClickListener pulseClickListener){
        this.pulseClickListener = pulseClickListener;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Declares view types 0 to 9, one per possible media count returned by getItemViewType.
        return 10;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the media count, so the list only hands back a recycled row whose media
        // frame already holds exactly that many image views, and getView never has to rebuild the
        // frame.
        return messages.get(position).getMedias().size();
    }

    @Override
    public View getView(final int position, View rootView, final ViewGroup parent) {
        // Read before the null check because inflateMediFrame needs it to pick the frame layout
        // for a new row.
        final int type = getItemViewType(position);
        final ViewHolder viewHolder;
        if (rootView == null) {
            viewHolder = new ViewHolder();
            // Inflated with the parent for layout parameters but not attached, since the list adds
            // the returned view itself.
            rootView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_broadcastmessage_list, parent, false);
            viewHolder.llContainer = (LinearLayout) rootView.findViewById(R.id.llContainer);
            viewHolder.txtMessage = (EmojiconTextView) rootView.findViewById(R.id.txtMessage);
            viewHolder.txtViewCounts = (TextView) rootView.findViewById(R.id.txtViewCounts);
            viewHolder.btnShare = (LinearLayout) rootView.findViewById(R.id.btnShare);
            viewHolder.btnRebroadcast = (LinearLayout) rootView.findViewById(R.id.btnRebroadcast);
            viewHolder.btnPulse = (LinearLayout) rootView.findViewById(R.id.btnPulse);
            viewHolder.rlPulse = (RelativeLayout)rootView.findViewById(R.id.rlPulse);
            viewHolder.flPulse = (FrameLayout)rootView.findViewById(R.id.flPulse);
            viewHolder.progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
            viewHolder.grShare = (GraphView)rootView.findViewById(R.id.grShare);
            viewHolder.grSmiley = (GraphView)rootView.findViewById(R.id.grSmiley);
            viewHolder.txtReb = (TextView)rootView.findViewById(R.id.txtReb);
            viewHolder.viewPulse = rootView.findViewById(R.id.viewPulse);
            viewHolder.errorText = (TextView)rootView.findViewById(R.id.errorText);
            viewHolder.timeMessage = (EmojiconTextView)rootView.findViewById(R.id.timeMessage);
            viewHolder.llbottomPanel = (LinearLayout)rootView.findViewById(R.id.llbottomPanel);

            /**Author alerting message mixin*/
            viewHolder.llApprovePanel = (LinearLayout) rootView.findViewById(R.id.llApprovePanel);
            // Starts hidden; the approval checks at the end of getView show it only for unapproved
            // messages.
            viewHolder.llApprovePanel.setVisibility(View.GONE);

            viewHolder.btnApprove = (LinearLayout) rootView.findViewById(R.id.btnApprove);
            viewHolder.btnDecline = (LinearLayout) rootView.findViewById(R.id.btnDecline);
            viewHolder.llAuthorPanel = (LinearLayout) rootView.findViewById(R.id.llAuthorPanel);
            viewHolder.txtPendingApproval = (TextView)rootView.findViewById(R.id.txtPendingApproval);
            viewHolder.llAprroval = (LinearLayout)rootView.findViewById(R.id.llAprroval);
            /**** The facebook and whatsApp button for author******/
            viewHolder.button_facebookShare = (Button)rootView.findViewById(R.id.button_facebookShareBroadcast);
            viewHolder.button_whatsappShare = (Button)rootView.findViewById(R.id.button_whatsappShareBroadcast);
            // Only new rows get a media frame; a recycled row of the same view type already has
            // one with the right number of slots.
            inflateMediFrame(parent.getContext(),type,viewHolder.llContainer,viewHolder);
            rootView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rootView.getTag();
        }
        /*************** Authors Approval and decline handle**********/
        /** Just want to handle approval status*/
        viewHolder.btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (approveListener != null){
                    approveListener.onApproveClick(position);
                }
            }
        });
        viewHolder.btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (declineListener != null){
                    declineListener.onDeclineClick(position);
                }
            }
        });
        /** Ends*/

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

        /** This is for the author mixin and it should not respond to click*/
        viewHolder.llAprroval.setOnClickListener(new View.OnClickListener() {
            // Setting any listener makes the view clickable, so taps on the approval area are
            // consumed here and never reach the row's own click listener.
            @Override
            public void onClick(View v) {

            }
        });
        /** facebook share button was hadle in the author message  mixin*/
        viewHolder.button_facebookShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (faceBookShareListener != null) {
                    faceBookShareListener.onFaceBookShareClick(position);

                }
            }
        });
        /** WhatsApp share button was handled in the author message  mixin*/
        viewHolder.button_whatsappShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (whatsAppShareListener != null) {
                    whatsAppShareListener.onWhatsAppShareClick(position);
                }
            }
        });

        // Visibility is driven by the state stored on the message, so a row recycled for another
        // message shows that message's pulse state. Graphs that hold another message's figures
        // (or none) are loaded again for a shown pulse.
        viewHolder.message = messages.get(position);
        // A loaded pulse (state 1) is fetched again only when the graphs hold other figures, e.g.
        // a row that drew message A is now bound to B; showPulse then puts B into state 3, so
        // managePulseState below draws the progress bar until the callback finishes.
        if (messages.get(position).getState() == 1 && viewHolder.pulseMessage != messages.get(position)) {
            showPulse(viewHolder, parent.getContext(), messages.get(position));
        }
        // Runs after showPulse so it draws the newest state; a state outside 0 to 3 matches no
        // case and leaves the panel as the row last had it.
        managePulseState(viewHolder, messages.get(position));
        viewHolder.btnPulse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pulseClickListener != null) {
                    // The listener is called before the toggle, and isShowing is passed as true on
                    // every tap, whether the panel then opens or closes.
                    pulseClickListener.onPulseClick(position, true);
                }
                // The frame is visible in states 0, 1 and 3, so a tap during loading or on an
                // error message closes the panel rather than retrying.
                if (viewHolder.flPulse.getVisibility() == View.VISIBLE) {
                    hidePulse(messages.get(position));
                } else {
                    showPulse(viewHolder, parent.getContext(), messages.get(position));
                }
                // Redraws the rows so managePulseState applies the new state; hidePulse itself
                // changes only the model, not any view.
                notifyDataSetChanged();
            }
        });
        viewHolder.txtMessage.setText(messages.get(position).getMessage());
        java.util.Date createdDate = messages.get(position).getDateCreated();
        // KK is the hour from 0 to 11 followed by an AM/PM marker, so 14:05 on 3 March prints as
        // "03 Mar, 02:05 PM" in an English locale; a new formatter is made on each bind.
        java.text.DateFormat outputFormat = new java.text.SimpleDateFormat("dd MMM, KK:mm a");
        viewHolder.timeMessage.setText(outputFormat.format(createdDate));
        // Fills the image slots that were inflated for this row's view type, one per media.
        setMediaFrame(messages.get(position), viewHolder, parent.getContext());
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapterClick != null) {
                    adapterClick.onClickItem(position);
                }
            }
        });
        message = messages.get(position);
        // The three checks below run in order. An unapproved message first swaps the bottom panel
        // for the approve panel. For a non-admin the second check then replaces that with the
        // pending notice. An approved message restores the bottom panel and hides both others,
        // which undoes whatever a recycled row carried.
        if (!message.getIsApproved()){
            viewHolder.llbottomPanel.setVisibility(View.GONE);
            viewHolder.llApprovePanel.setVisibility(View.VISIBLE);
            Log.v(tag, "msg approval owner " + message.getIsApproved());
        }

        // Runs after the check above, so for a non-admin the approve panel it just showed is
        // hidden again and only the pending text remains.
        if (!authorIsAdmin && !message.getIsApproved()){
            Log.v(tag, "message approval: " + message.getIsApproved());
            viewHolder.llApprovePanel.setVisibility(View.GONE);
            viewHolder.llAuthorPanel.setVisibility(View.VISIBLE);
            viewHolder.txtPendingApproval.setText("Have patience, Post approval pending from channel owner");
        }
        // Needed on every bind: a recycled row last bound to an unapproved message would otherwise
        // keep its hidden bottom panel.
        if (message.getIsApproved()) {
            viewHolder.llbottomPanel.setVisibility(View.VISIBLE);
            viewHolder.llApprovePanel.setVisibility(View.GONE);
            viewHolder.llAuthorPanel.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Pulse states: 0 error, 1 loaded, 2 hidden, 3 loading
     */
    private void managePulseState(ViewHolder viewHolder, ChannelMessageModel message){
        // State 0 shows the frame with error text and no graphs, 1 shows the graphs, 2 hides the
        // whole frame, and 3 shows only the progress bar; viewPulse is shown or hidden together
        // with flPulse in every case.
        switch (message.getState()){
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
        }
    }

    /**
     * Sets state 3 before the request, so a redraw during loading keeps the progress bar. The
     * callback moves the state to 0 on failure or 1 on success, or back to 2 when the row now
     * shows another message.
     */
    private void showPulse(final ViewHolder viewHolder, final Context context, final ChannelMessageModel message) {
        // The frame and progress bar are shown at once, so the panel opens without waiting for the
        // next redraw.
        viewHolder.flPulse.setVisibility(View.VISIBLE);
        viewHolder.viewPulse.setVisibility(View.VISIBLE);
        viewHolder.progressBar.setVisibility(View.VISIBLE);
        viewHolder.errorText.setVisibility(View.GONE);
        Map<String, String> messageMap = new HashMap<>();
        messageMap.put("messageId", message.getMessageID());
        // Set before the request starts, so a redraw while the request runs finds state 3 and
        // neither reloads nor hides the spinner.
        message.setState(3);

        ParseCloud.callFunctionInBackground("pulseCount", messageMap, new FunctionCallback<HashMap<String, Integer>>() {
            public void done(HashMap<String, Integer> response, ParseException e) {
                // The row was recycled for another message while the request ran: the pulse is
                // closed again rather than drawn into that message's row.
                if (viewHolder.message != message) {
                    // Uses a reference comparison, so only the same model object counts as still
                    // bound; state 2 makes the abandoned message draw closed wherever it appears
                    // next.
                    message.setState(2);
                    notifyDataSetChanged();
                    return;
                }
                // response returned by your cloud function.
                viewHolder.progressBar.setVisibility(View.GONE);
                if (e != null) {
                    e.printStackTrace();
                    viewHolder.errorText.setVisibility(View.VISIBLE);
                    String errorText;
                    int errorCode = e.getCode();
                    // A failed connection and a script error both map to the connectivity text;
                    // any other Parse error code maps to the unexpected-error text.
                    switch (errorCode) {
                        case ParseException.CONNECTION_FAILED:
                        case ParseException.SCRIPT_ERROR:
                            errorText = context.getResources().getString(R.string.connectivity_error);
                            break;
                        default:
                            errorText = context.getResources().getString(R.string.unexpected_error);
                            break;
                    }
                    // Built on the list's context, so each failed request opens one dialog over
                    // the screen, and its only button just dismisses it.
                    new AlertDialog.Builder(context).setTitle("PRIRAVEX").setMessage(errorText)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    Log.e("BMA", "getPulse failed " + errorText);
                    viewHolder.errorText.setText(errorText);
                    // The model keeps the same text, so a later redraw in state 0 shows it too.
                    message.setErrorMessage(errorText);
                    message.setState(0);
                } else {
                    /* No exception/error*/
                    if (response.containsKey(PulseResponse.ERROR_CODE) ) {
                        String errorText = "Sorry, there is no pulse for this message for now, \n Why don't you try later";
                        viewHolder.errorText.setVisibility(View.VISIBLE);
                        viewHolder.errorText.setText(errorText);
                        message.setErrorMessage(errorText);
                        message.setState(0);
                    } else {
                        // Set before the graphs are drawn; the panel itself is already open from
                        // the start of showPulse.
                        message.setState(1);
                        viewHolder.rlPulse.setVisibility(View.VISIBLE);
                        // The same spacing is applied to all seven bars, the two mood bars and the
                        // five share bars.
                        int spacing = 8;
                        // Mood bars are listed happy first, then sad, each read straight from the
                        // response by key.
                        BarData smileData = new BarData(response.get(PulseResponse.HAPPY_MOOD), 0);
                        smileData.setSpacing(spacing);
                        smileData.setResID(R.drawable.ic_pulse_smile);
                        smileData.setColor(context.getResources().getColor(R.color.smile_happy));
                        BarData sadData = new BarData(response.get(PulseResponse.SAD_MOOD), 1);
                        sadData.setSpacing(spacing);
                        sadData.setResID(R.drawable.ic_pulse_sad);
                        sadData.setColor(context.getResources().getColor(R.color.smile_sad));
                        ArrayList<BarData> moodsData = new ArrayList<>();
                        moodsData.add(smileData);
                        moodsData.add(sadData);
                        viewHolder.grSmiley.show(moodsData);

                        //Set data for pulse share panel
                        //facebook
                        BarData fbdata = new BarData(0, 0);
                        // A share count missing from the response becomes a zero bar, so the share
                        // graph always has five bars in a fixed order: Facebook, Twitter, Google,
                        // WhatsApp, other.
                        if (response.containsKey(PulseResponse.FACEBOOK)) {
                            fbdata = new BarData(response.get(PulseResponse.FACEBOOK), 0);
                        }
                        fbdata.setSpacing(spacing);
                        fbdata.setResID(R.drawable.ic_pulse_fb);
                        fbdata.setColor(context.getResources().getColor(R.color.pulse_fb));

                        //twitter
                        BarData twdata = new BarData(0, 0);
                        if (response.containsKey(PulseResponse.TWITTER)) {
                            twdata = new BarData(response.get(PulseResponse.TWITTER), 0);
                        }
                        twdata.setSpacing(spacing);
                        twdata.setResID(R.drawable.ic_pulse_twitter);
                        twdata.setColor(context.getResources().getColor(R.color.pulse_twitter));

                        //gplus
                        BarData gpdata = new BarData(0, 0);
                        if (response.containsKey(PulseResponse.GOOGLE)) {
                            gpdata = new BarData(response.get(PulseResponse.GOOGLE), 0);
                        }
                        gpdata.setSpacing(spacing);
                        gpdata.setResID(R.drawable.ic_pulse_gmail);
                        gpdata.setColor(context.getResources().getColor(R.color.pulse_gplus));

                        //what's app
                        BarData watsAppdata = new BarData(0, 0);
                        if (response.containsKey(PulseResponse.WHATS_APP)) {
                            watsAppdata = new BarData(response.get(PulseResponse.WHATS_APP), 0);
                        }
                        watsAppdata.setSpacing(spacing);
                        watsAppdata.setResID(R.drawable.ic_pulse_whatsapp);
                        watsAppdata.setColor(context.getResources().getColor(R.color.pulse_watsapp));

                        //other
                        BarData more = new BarData(0, 0);
                        if (response.containsKey(PulseResponse.OTHER)) {
                            more = new BarData(response.get(PulseResponse.OTHER), 0);
                        }
                        more.setSpacing(spacing);
                        more.setResID(R.drawable.ic_pulse_more);
                        more.setColor(context.getResources().getColor(R.color.pulse_more));


                        ArrayList<BarData> shareData = new ArrayList<>();
                        shareData.add(fbdata);
                        shareData.add(twdata);
                        shareData.add(gpdata);
                        shareData.add(watsAppdata);
                        shareData.add(more);
                        viewHolder.grShare.show(shareData);
                        // The rebroadcast count is formatted through Utils.valueCount before it is
                        // shown.
                        viewHolder.txtReb.setText(Utils.valueCount(response.get(PulseResponse.REBROADCAST)));
                        // Assigned last and only on success, so getView reloads a state-1 message
                        // unless this row drew its graphs; the error paths leave the previous
                        // value in place.
                        viewHolder.pulseMessage = message;
                    }
                }
            }
        });

    }

    private void hidePulse(ChannelMessageModel messageModel){
        // Changes the model only; the caller's notifyDataSetChanged makes managePulseState hide
        // the panel.
        messageModel.setState(2);

    }


    private void inflateMediFrame(Context context, int type, LinearLayout llcontainer, ViewHolder viewHolder) {
        // A message without media builds nothing and leaves imageViews null; setMediaFrame never
        // reads it then, because its loop is also bounded by the media count.
        if (type >0) {
            viewHolder.imageViews = new ImageView[type];
            LinearLayout mediFrame1;
            LinearLayout mediFrame2;
            /**
             * If one message has more than 5 medias, use two frames
             */
            if (type > 5){
                // More than five medias use two frames, e.g. seven: the five-image layout for
                // slots 0 to 4, then containersIDs[1], the two-image layout, for slots 5 and 6.
                mediFrame1 = (LinearLayout) LayoutInflater.from(context).inflate(containersIDs[4], llcontainer, false);
                /*
                    Initialize image with 5 images view
                 */
                for (int i = 4; i >= 0; i--){
                    viewHolder.imageViews[i] = (ImageView) mediFrame1.findViewById(imageIDs[i]);
                    Log.v(tag, "inflateMediFrame" + viewHolder.imageViews[i]);
                }
                // type - 6 selects the layout for the leftover count, e.g. type 8 gives index 2,
                // the three-image frame.
                mediFrame2 = (LinearLayout) LayoutInflater.from(context).inflate(containersIDs[type - 6], llcontainer, false);
                for (int i = 5; i < type; i++){
                    viewHolder.imageViews[i] = (ImageView) mediFrame2.findViewById(imageIDs[i]);
                    Log.v(tag, "inflateMediFrame2" + viewHolder.imageViews[i]);
                }
                // Added in this order, so the full five-image frame comes before the frame holding
                // the remainder.
                llcontainer.addView(mediFrame1);
                llcontainer.addView(mediFrame2);
        }else {
                // Five or fewer medias use one frame, e.g. three: containersIDs[2] with slots 0 to
                // 2 found as img1 to img3.
                mediFrame1 = (LinearLayout) LayoutInflater.from(context).inflate(containersIDs[type - 1], llcontainer, false);
                for (int i = 0; i < type; i++) {
                    viewHolder.imageViews[i] = (ImageView) mediFrame1.findViewById(imageIDs[i]);
                    Log.v(tag, "inflateMediFrame3" + viewHolder.imageViews[i]);
                }
                llcontainer.addView(mediFrame1);
            }
        }
    }
    private void setMediaFrame(ChannelMessageModel message, ViewHolder viewHolder, Context context){
        // Media i is drawn into imageViews[i], whose length equals this same count through the
        // view type, so every media has a slot.
        int mediaSize = message.getMedias().size();
        if (mediaSize > 0){
            ChannelMedia channelMedia;
            for (int i = 0; i < mediaSize; i++){
                Log.v(tag, "setMediaFrame " + String.valueOf(i));
                channelMedia = message.getMedias().get(i);
                switch (channelMedia.getType()) {
                    // audio
                    case MediaFactory.MEDIA_AUDIO:
                        viewHolder.imageViews[i].setImageResource(R.drawable.ic_media_type_audio);
                        break;
                    // media with a thumbnail
                    case MediaFactory.MEDIA_IMAGE:
                    case MediaFactory.MEDIA_VIDEO:
                    case MediaFactory.MEDIA_HANDWRITING:
                    case MediaFactory.MEDIA_CAMERA:
                        // fit() sizes the download to the image view's bounds and centerCrop()
                        // fills the view, cropping whatever overflows.
                        Picasso.with(context).load(channelMedia.getThumbnailUrl()).fit().centerCrop()
                                .into(viewHolder.imageViews[i]);
                        break;
                    // map location
                    case MediaFactory.MEDIA_LOCATION:
                        // A size parameter is appended to the stored location URL with "&", which
                        // assumes the URL already has a query string; each map image is requested
                        // at 400 by 400.
                        Picasso.with(context).load(channelMedia.getLocation()+"&size=400x400").fit().centerCrop()
                                .into(viewHolder.imageViews[i]);
                        break;
                }

            }
        }
    }
    /**
     * Created once per inflated row and stored as its tag, so views are found by id only when the
     * row is first built.
     */
    public class ViewHolder{
        /** The message the row was last bound to, and the one whose figures the pulse graphs hold. */
        private ChannelMessageModel message, pulseMessage;
        private LinearLayout llContainer;
        private EmojiconTextView timeMessage,txtMessage;
        private LinearLayout btnPulse;
        private LinearLayout btnRebroadcast;
        private LinearLayout btnShare;
        private TextView txtViewCounts;
        /**
         * Its length equals the media count of the row's view type; it stays null for rows with no
         * media.
         */
        private ImageView[] imageViews;
        private RelativeLayout rlPulse;
        private FrameLayout flPulse;
        private TextView txtReb;
        private View viewPulse;
        private ProgressBar progressBar;
        private GraphView grShare;
        private GraphView grSmiley;
        private LinearLayout btnApprove;
        private LinearLayout llbottomPanel;
        private LinearLayout llApprovePanel;
        private LinearLayout btnDecline;
        private LinearLayout llAprroval;
        private LinearLayout llAuthorPanel;
        private TextView txtPendingApproval;
        private TextView errorText;
        private Button button_facebookShare;
        private Button button_whatsappShare;
    }

    /**
     * Receives the position when the row itself is tapped; the constructor takes it, but a null
     * value is tolerated.
     */
    public interface AdapterClick{
        void onClickItem(int position);

    }
    public interface RebroadcastListener{
        void onRebroadcastClick(int position);
    }
    public interface ShareListener{
        void onShareClick (int position);
    }
    /**
     * This adapter passes isShowing as true on every pulse tap, before it opens or closes the
     * panel.
     */
    public interface PulseClickListener{
        void onPulseClick(int position, boolean isShowing);
    }
    public interface ApproveListener{
        void onApproveClick(int position);
    }
    public interface DeclineListener{
        void onDeclineClick(int position);
    }
    public interface FaceBookShareListener{
        void onFaceBookShareClick(int position);
    }
    public interface WhatsAppShareListener{
        void onWhatsAppShareClick(int position);
    }
}
