/*
 * Runs the screen where an author writes one broadcast message for a channel, made of text, emoji
 * and attachments. One random messageID is generated per screen and passed to every MediaFactory
 * picker call and to the saved BroadcastMessage, so attachments and message share that id. Picked
 * media go into the medias list, which MediaGridAdapter draws and a long press can shrink again.
 * Sending saves the message through Parse, then calls a cloud function that either notifies the
 * channel (admins) or asks for approval, and closes with RESULT_OK. A global layout listener
 * measures the soft keyboard and toggles the emoji panel so the panel and keyboard do not show at
 * once.
 */
package in.priravex.app.message;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.squareup.picasso.Picasso;

import in.priravex.app.R;
import in.priravex.app.author.AuthorChannelActivity;
import in.priravex.app.broadcast.BroadcastChannelList;
import in.priravex.app.broadcast.models.BroadcastMessage;
import in.priravex.app.utils.BaseActionBarActivity;
import in.priravex.app.utils.Constants;
import in.priravex.app.utils.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class MessageActivity extends BaseActionBarActivity
        implements View.OnClickListener, EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    private final String TAG = MessageActivity.class.getSimpleName();

    private EmojiconEditText etMessage;
    private CheckBox cbEmoji;
    private EmojiconsFragment emojicons;
    private LinearLayout llEmojicons;
    private ImageButton ibtnImage, ibtnVideo, ibtnHandDrawing, ibtnLocation, ibtnCamera, ibtnAudio;
    private GridView grdAttachments;

    public static final int REQ_CODE_SPEECH_INPUT = 106;

    /**
     * Both read from the intent with a default of true. authorIsAdmin decides whether sending asks
     * for confirmation, what isApproved is set to, and which cloud function runs after the save.
     */
    private boolean authorIsActive, authorIsAdmin;

    //Variables, which are passed from parent activity.
    private String authorName;
    /**
     * channelName goes into both cloud-function parameter maps; channelPhotoURL is only used for
     * the header image.
     */
    private String channelName;
    private String channelPhotoURL;

    private RelativeLayout rlRootView;
    private String authorProfileId;
    private String accessAuthor;
    /**
     * Created in onCreate and used for every attachment picker; onActivityResult must keep
     * forwarding to it.
     */
    private MediaFactory mediaFactory;
    private MediaGridAdapter mediaGridAdapter;
    /**
     * Written by the keyboard layout listener: true while the measured keyboard gap is over 100
     * px.
     */
    private boolean isKeyBoardVisible;
    /**
     * Generated once per activity instance, so every attachment picked on this screen and the
     * saved message carry the same id.
     */
    private String messageID;
    public static final int REQ_CODE_SELECT_IMAGE = 101;
    public static final int REQ_CODE_SELECT_VIDEO = 102;
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        btnArrow.setVisibility(View.VISIBLE);

        channelPhotoURL = getIntent().getStringExtra(BroadcastChannelList.CHANNEL_IMAGE);
        channelName = getIntent().getStringExtra(BroadcastChannelList.CHANNEL_NAME);
        authorName = getIntent().getStringExtra(AuthorChannelActivity.AUTHOR_NAME);
        authorProfileId = getIntent().getStringExtra(AuthorChannelActivity.AUTHOR_PROFILE_ID);
        // A missing extra counts as admin, which skips the approval dialog and marks the message
        // approved.
        authorIsAdmin = getIntent().getBooleanExtra(AuthorChannelActivity.AUTHOR_ACCESS, true);
        authorIsActive = getIntent().getBooleanExtra(AuthorChannelActivity.AUTHOR_STATUS, true);

        // Loads the channel photo into the header, scaled to fit inside the view, with the app
        // logo shown as a placeholder until it arrives.
        Picasso.with(context)
                .load(channelPhotoURL)
                .placeholder(getResources().getDrawable(R.drawable.ic_action_logo))
                .fit().centerInside()
                .into(imgProfile);


        // Checking the box hides the keyboard before growing the emoji panel to 240 dp; unchecking
        // collapses the panel to 0 before showing the keyboard, so the two never take space
        // together. This needs cbEmoji already bound by onLayout.
        cbEmoji.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.v(tag, "onCheckedChanged: " + isChecked);
                if (isChecked) {
                    showKeyboard(false);
                    changeHeightForEmoji(convertDpToPixel(240));
                } else {
                    changeHeightForEmoji(0);
                    showKeyboard(true);
                }
            }
        });
        mediaFactory = new MediaFactory(context, activity);
        // Fixed for the whole screen; pickContent and setMessageId both use it.
        messageID = UUID.randomUUID().toString();
        mediaGridAdapter = new MediaGridAdapter();
        grdAttachments.setAdapter(mediaGridAdapter);
        // Tapping the text field unchecks the emoji box, which through the listener above
        // collapses the panel and brings the keyboard back.
        etMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbEmoji.setChecked(false);
            }
        });

        // Long press asks for confirmation before removing; returning true consumes the event so
        // no normal item click follows.
        grdAttachments.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                alertTwo("Delete this attachment?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeAttachment(parent, view, position, id);
                    }
                });
                return true;
            }
        });
    }

    /**
     * Only position is used to find the item. A media still uploading stays in the list without
     * notice; otherwise it is dropped from medias and the grid refreshed before delete() runs, so
     * the grid never draws a deleted item.
     */
    private void removeAttachment(AdapterView<?> parent, View view, int position, long id) {
        Media media = medias.get(position);
        if (!media.isLoading) {
            medias.remove(position);
            updateGrid();
            media.delete();
        }
    }

    /**
     * Binds every view and routes the six attachment buttons to this activity's onClick, which
     * tells them apart by comparing the view reference.
     */
    @Override
    protected void onLayout() {
        etMessage = (EmojiconEditText) findViewById(R.id.etMessage);
        // Needs etMessage, assigned on the line above, because showKeyboard(boolean) passes it to
        // the input method manager.
        showKeyboard(true);
        emojicons = (EmojiconsFragment) getSupportFragmentManager().findFragmentById(R.id.emojicons);
        llEmojicons = (LinearLayout) findViewById(R.id.llEmojicons);
        rlRootView = (RelativeLayout) findViewById(R.id.rlRootView);
        cbEmoji = (CheckBox) findViewById(R.id.cbEmoji);
        ibtnImage = (ImageButton) findViewById(R.id.ibtnImage);
        ibtnVideo = (ImageButton) findViewById(R.id.ibtnVideo);
        ibtnHandDrawing = (ImageButton) findViewById(R.id.ibtnHandDrawing);
        ibtnLocation = (ImageButton) findViewById(R.id.ibtnLocation);
        ibtnCamera = (ImageButton) findViewById(R.id.ibtnCamera);
        ibtnAudio = (ImageButton) findViewById(R.id.ibtnAudio);
        grdAttachments = (GridView) findViewById(R.id.grdAttachments);


        ibtnImage.setOnClickListener(this);
        ibtnVideo.setOnClickListener(this);
        ibtnHandDrawing.setOnClickListener(this);
        ibtnLocation.setOnClickListener(this);
        ibtnCamera.setOnClickListener(this);
        ibtnAudio.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers the keyboard listener on each resume; checkKeyboardHeight removes the
        // previous one first, so listeners do not pile up.
        checkKeyboardHeight(rlRootView);

        // Reopens the keyboard only when the user had not switched to the emoji panel.
        if (!cbEmoji.isChecked()) {
            showKeyboard();
        }
    }

    /**
     * Simulates a tap on the message field after a short delay so the soft keyboard opens.
     */
    private void showKeyboard() {

        // Waits 200 ms, then sends a synthetic down and up touch at (0,0) to etMessage, as a real
        // tap would.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                etMessage.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                etMessage.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 200);
    }

    /**
     * State kept between layout passes: the last gap between screen and visible frame, and the
     * last keyboard height in pixels, where 0 means no keyboard is known to be open.
     */
    int previousHeightDiffrence = 0;
    int keyboardHeight = 0;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardHeightListener;


    /**
     * @param parentLayout Low level parent layout, from where we want to check keyboard height.
     */
    private void checkKeyboardHeight(final View parentLayout) {
        // Replaces the listener an earlier call added, so one runs on each layout.
        parentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardHeightListener);
        // On every layout pass the gap is the root view height minus the visible frame bottom.
        // Example: root 1920, r.bottom 1100 gives 820, so the keyboard counts as visible and
        // keyboardHeight becomes 820. When the keyboard closes, r.bottom is 1920 and the gap is 0.
        keyboardHeightListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        Rect r = new Rect();
                        parentLayout.getWindowVisibleDisplayFrame(r);

                        int screenHeight = parentLayout.getRootView().getHeight();
                        int heightDifference = screenHeight - (r.bottom);



                        // A drop of more than 50 px from the previous pass means the keyboard
                        // closed or shrank, so the remembered height is cleared. From the example,
                        // 820 - 0 = 820 > 50 resets it, while 820 to 780 (drop of 40) keeps it and
                        // then stores 780.
                        if (previousHeightDiffrence - heightDifference > 50) {
                            keyboardHeight = 0;
                        }
                        previousHeightDiffrence = heightDifference;
                        // Gaps of 100 px or less count as no keyboard; keyboardHeight is then left
                        // as is and only cleared by the drop check above.
                        if (heightDifference > 100) {

                            isKeyBoardVisible = true;
                            keyboardHeight = heightDifference;

                        } else {

                            isKeyBoardVisible = false;

                        }

                        // The emoji panel is visible only while no keyboard height is recorded, so
                        // it never appears over an open keyboard; its height is set separately by
                        // changeHeightForEmoji.
                        if (keyboardHeight == 0) {
                            llEmojicons.setVisibility(View.VISIBLE);
                        } else {
                            llEmojicons.setVisibility(View.INVISIBLE);
                        }
                    }
                };
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardHeightListener);
    }

    /**
     * Casts to RelativeLayout.LayoutParams, so llEmojicons must sit inside a RelativeLayout. The
     * float is truncated to whole pixels, and 0 collapses the panel while keeping it in the
     * layout.
     */
    public void changeHeightForEmoji(float height) {
        Log.v(tag, "changeHeightForEmoji: " + height);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llEmojicons.getLayoutParams();
        params.height = (int) height;
        llEmojicons.setLayoutParams(params);
    }

    /**
     * true asks for the soft keyboard on etMessage with SHOW_IMPLICIT; false hides it through
     * etMessage's window token.
     */
    public void showKeyboard(boolean value) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (value)
            imm.showSoftInput(etMessage, InputMethodManager.SHOW_IMPLICIT);
        else
            imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
    }

    /**
     * The size check runs before the button is identified, so once one attachment is in medias no
     * button opens a picker. Each branch passes its media type and the shared messageID. A
     * non-null media is added and the grid refreshed; the Error argument is not read, so a null
     * media just adds nothing.
     */
    @Override
    public void onClick(View v) {

        if (medias.size() == 1) {
            alert("Only one media can be added per message");
        } else if (v == ibtnImage) {
            mediaFactory.pickContent(MediaFactory.MEDIA_IMAGE, messageID, new ContentChooseListener() {
                @Override
                public void onContentChoose(Error error, Media media) {
                    if (media != null) {
                        Log.v(tag, media.contentUrl);
                        medias.add(media);
                        updateGrid();
                    }
                }

                @Override
                public void onParseUpload(ParseException e) {
                    updateGrid();
                    Log.v(tag, "onParseUpload" + e);
                }
            });

        } else if (v == ibtnVideo) {
            mediaFactory.pickContent(MediaFactory.MEDIA_VIDEO, messageID, new ContentChooseListener() {
                @Override
                public void onContentChoose(Error error, Media media) {
                    if (media != null) {
                        Log.v(tag, media.contentUrl);
                        medias.add(media);
                        updateGrid();
                    }
                }

                @Override
                public void onParseUpload(ParseException e) {
                    Log.v(tag, "onParseUpload" + e);
                    updateGrid();
                }
            });
        } else if (v == ibtnHandDrawing) {
            // Same flow as the image branch with the hand-drawing type; the empty-string
            // concatenation turns a null URL into the text "null" for the log.
            mediaFactory.pickContent(MediaFactory.MEDIA_HANDWRITING, messageID, new ContentChooseListener() {
                @Override
                public void onContentChoose(Error error, Media media) {
                    if (media != null) {
                        Log.v(tag, "" + media.contentUrl);
                        medias.add(media);
                        updateGrid();
                    }
                }

                @Override
                public void onParseUpload(ParseException e) {
                    Log.v(tag, "onParseUpload" + e);
                    updateGrid();
                }
            });
        } else if (v == ibtnLocation) {
            mediaFactory.pickContent(MediaFactory.MEDIA_LOCATION, messageID, new ContentChooseListener() {
                @Override
                public void onContentChoose(Error error, Media media) {
                    if (media != null) {
                        Log.v(tag, "" + media.contentUrl);
                        medias.add(media);
                        updateGrid();
                    }
                }

                @Override
                public void onParseUpload(ParseException e) {
                    Log.v(tag, "onParseUpload" + e);
                    updateGrid();
                }
            });

        } else if (v == ibtnCamera) {
            mediaFactory.pickContent(MediaFactory.MEDIA_CAMERA, messageID, new ContentChooseListener() {
                @Override
                public void onContentChoose(Error error, Media media) {
                    if (media != null) {
                        medias.add(media);
                        updateGrid();
                    }
                }

                @Override
                public void onParseUpload(ParseException e) {
                    Log.v(tag, "onParseUpload" + e);
                    updateGrid();
                }
            });
        } else if (v == ibtnAudio) {
            mediaFactory.pickContent(MediaFactory.MEDIA_AUDIO, messageID, new ContentChooseListener() {
                @Override
                public void onContentChoose(Error error, Media media) {
                    // The audio picker returns here, so this branch also re-registers the keyboard
                    // listener and reopens the keyboard, as onResume does, before adding the
                    // media.
                    checkKeyboardHeight(rlRootView);
                    if (!cbEmoji.isChecked()) {
                        showKeyboard();
                    }
                    if (media != null) {
                        Log.v(tag, media.contentUrl);
                        medias.add(media);
                        updateGrid();
                    }
                }

                @Override
                public void onParseUpload(ParseException e) {
                    Log.v(tag, "onParseUpload" + e);
                    updateGrid();
                }
            });

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to mediaFactory, which started the pickers; this class does not
        // check the request codes itself.
        mediaFactory.onActivityResult(requestCode, resultCode, data);
        Log.v(tag, "picker value " + requestCode + " " + resultCode + " " + data);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        // Appends a space and the emoji to the end of the whole text and puts the caret at the
        // end, so the caret position before the tap is ignored. Example: "Hi" becomes "Hi "
        // followed by the emoji.
        String message = etMessage.getText().toString() + " " + emojicon.getEmoji();
        etMessage.setText(message);
        etMessage.setSelection(etMessage.getText().length());
    }

    @Override
    public void onEmojiconBackspaceClicked(View view) {

    }


    /**
     * Shared by onClick, removeAttachment, the adapter and sendChannelBroadcast. The adapter reads
     * it directly, so updateGrid must follow each change.
     */
    private ArrayList<Media> medias = new ArrayList<>();

    /**
     * Caches a row's views on its convertView tag so recycled rows skip findViewById.
     */
    public class ViewHolder {
        ImageView imgContent, imgType;

        ProgressBar progressBar;
    }

    /**
     * Draws one cell per entry in medias, in list order.
     */
    public class MediaGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return medias.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_grd_media, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.imgContent = (ImageView) convertView.findViewById(R.id.imgContent);
                viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                viewHolder.imgType = (ImageView) convertView.findViewById(R.id.imgType);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Media media = medias.get(position);
            switch (media.mediaType) {

                case MediaFactory.MEDIA_AUDIO:
                    viewHolder.imgType.setImageResource(R.drawable.ic_media_type_audio);
                    viewHolder.imgContent.setImageResource(0);
                    break;
                case MediaFactory.MEDIA_IMAGE:
                    viewHolder.imgType.setImageResource(R.drawable.ic_media_type_image);
                    viewHolder.imgContent.setImageURI(Uri.parse(media.thumbnailUrl));
                    break;
                case MediaFactory.MEDIA_VIDEO:
                    viewHolder.imgType.setImageResource(R.drawable.ic_media_type_video);
                    viewHolder.imgContent.setImageURI(Uri.parse(media.thumbnailUrl));
                    break;
                case MediaFactory.MEDIA_HANDWRITING:
                    viewHolder.imgType.setImageResource(R.drawable.ic_media_type_hand_drawing);
                    viewHolder.imgContent.setImageURI(Uri.parse(media.thumbnailUrl));
                    break;
                case MediaFactory.MEDIA_LOCATION:
                    viewHolder.imgType.setImageResource(R.drawable.ic_media_type_location);
                    // The location thumbnail is a remote URL; "&size=200x200" is appended, so
                    // thumbnailUrl must already hold a query string. A new ImageLoader is made on
                    // each bind.
                    ImageLoader locationMapLoader = new ImageLoader(context);
                    locationMapLoader.DisplayImage(media.thumbnailUrl + "&size="
                                    + 200 + "x" + 200,
                            viewHolder.imgContent);
                    break;
                case MediaFactory.MEDIA_CONTACT:
                    viewHolder.imgType.setImageResource(R.drawable.ic_media_type_contact);
                    viewHolder.imgContent.setImageURI(Uri.parse(media.thumbnailUrl));
                    break;
                case MediaFactory.MEDIA_CAMERA:
                    viewHolder.imgType.setImageResource(R.drawable.ic_media_type_image);
                    viewHolder.imgContent.setImageURI(Uri.parse(media.thumbnailUrl));
                    break;
            }
            // While uploading, the progress bar takes the type icon's place; both use INVISIBLE so
            // the cell keeps its size.
            if (media.isLoading) {
                viewHolder.imgType.setVisibility(View.INVISIBLE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imgType.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setVisibility(View.INVISIBLE);

            }
            return convertView;
        }
    }

    /**
     * Past 10 items it only alerts and still refreshes. The notify is posted with runOnUiThread,
     * so it can be called from any thread.
     */
    public void updateGrid() {
        Log.v(tag, "updateGrid" + medias.size());
        if (medias.size() > 10) {
            alert("No more media can be added");
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mediaGridAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Built in sendChannelBroadcast and kept in a field so the save callback can pass it to the
     * push calls.
     */
    private BroadcastMessage channelMessage;


    /**
     * Set from authorIsAdmin on each send: admins' messages are saved approved, others'
     * unapproved.
     */
    private boolean isApproved;


    //---------------Action Menu code ----------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_drawing, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The send item is always reported as handled; any other item goes to the superclass.
        boolean handled = true;

        if (item.getItemId() == R.id.action_send) {
            if (!authorIsAdmin) {
                // Non-admins first confirm a dialog about content approval; sending starts only
                // from its button.
                alertTwo(getResources().getString(R.string.author_is_user_content_approval), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendChannelBroadcast();
                    }
                });
            } else {
                sendChannelBroadcast();
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Checks run in order: empty text after trimming alerts and stops; then any media still
     * loading stops the send. Only then does the progress dialog open and the message save.
     */
    private void sendChannelBroadcast() {
        final String message = etMessage.getText().toString().trim();
        if (!TextUtils.isEmpty(message)) {
            for (Media media : medias) {
                if (media.isLoading == true) {
                    alert("Please wait, while media gets uploaded");
                    return;
                }
            }
        } else {
            alert("Please enter some message");
            return;
        }

        if (authorIsAdmin)
            isApproved = true;
        else
            isApproved = false;

        loadProgressDialog("", "Please wait... ");
        channelMessage = new BroadcastMessage();
        // The channel id comes from the launching intent's OBJECT_ID extra; the text saved is the
        // trimmed one.
        channelMessage.setChannelId(getIntent().getStringExtra(BroadcastChannelList.OBJECT_ID));
        channelMessage.setMessageId(messageID);
        channelMessage.setMessage(message);
        channelMessage.setIsApproved(isApproved);
        channelMessage.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Dismissed before either outcome, so the dialog does not stay up. On error the
                // alert shows and the screen stays open so the user can retry.
                dismissProgressDialog();
                if (e != null) {
                    alert("Unable to send message due to " + e.getMessage());
                    return;
                }
                Log.v(tag, "admin or owner " + authorIsAdmin);
                // The cloud call runs in the background and the activity finishes right after
                // without waiting; its errors are only printed.
                if (authorIsAdmin) {
                    sendPush(channelMessage);
                } else if (!authorIsAdmin) {
                    requestApprovalPush(channelMessage);
                }

                // The empty RESULT_OK intent tells the caller a message was saved.
                setResult(Activity.RESULT_OK, new Intent());
                finish();
                Log.v(tag, "going back to ViewChannelActivity");
            }
        });
    }


    /**
     * Invokes the cloud function that requests approval for the message.
     *
     * @param broadcastMessage message awaiting approval
     */
    private void requestApprovalPush(BroadcastMessage broadcastMessage) {
        // Sends the channel id and name plus the saved profile id and full name of the current
        // user; the message text is not sent.
        Log.v(tag, " requestApprovalPush : " + broadcastMessage.getMessage());

        HashMap<String, String> params = new HashMap<>();
        params.put(Constants.CLOUDF_NOTIFY_MESSAGE_CHANNELID, broadcastMessage.getChannelId());
        params.put(Constants.CLOUDF_NOTIFY_MESSAGE_CHANNEL_NAME, channelName);
        params.put(Constants.PROFILE_ID, getSavedString(Constants.PROFILE_ID));
        params.put(Constants.FULL_NAME, getSavedString(Constants.FULL_NAME));

        ParseCloud.callFunctionInBackground("requestApprovalPush",
                params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object object, ParseException e) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * The channel id is sent both as the id and as the payload, and the message text as the push
     * body.
     */
    private void sendPush(BroadcastMessage broadcastMessage) {
        HashMap<String, String> params = new HashMap<>();
        Log.v(tag, " sendPush : preparing to invoke cloud function ");
        params.put(Constants.CLOUDF_NOTIFY_MESSAGE_CHANNELID, broadcastMessage.getChannelId());
        params.put(Constants.CLOUDF_NOTIFY_MESSAGE_CHANNEL_NAME, channelName);
        params.put(Constants.CLOUDF_NOTIFY_MESSAGE_PUSH_MESSAGE, broadcastMessage.getMessage());
        params.put(Constants.CLOUDF_NOTIFY_MESSAGE_PAYLOAD, broadcastMessage.getChannelId());

        ParseCloud.callFunctionInBackground(Constants.CLOUDF_NOTIFY_MESSAGE,
                params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object object, ParseException e) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
