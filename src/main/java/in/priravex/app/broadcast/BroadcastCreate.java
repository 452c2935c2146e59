/*
 * Screen for creating a new broadcast channel, with a random ten-character ID, a name, a
 * description, a photo and a searchable flag. The photo comes from the camera or gallery through
 * an ImageChooserManager opened from a context menu on the round photo view; the chosen thumbnail
 * stays in that view until submit. Submit checks the fields, then chains three background saves:
 * the JPEG photo file, the Channel that points to it, and a Subscription linking the saved profile
 * ID to the new channel. Only after the subscription saves does it call the follow cloud function,
 * return RESULT_OK and close. chooserType and filePath are kept in the saved instance state so an
 * image result can still be handled if the activity is recreated while the camera or gallery is
 * open.
 */
package in.priravex.app.broadcast;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import in.priravex.app.R;
import in.priravex.app.listen.models.Channel;
import in.priravex.app.listen.models.Subscription;
import in.priravex.app.utils.BaseActionBarActivity;
import in.priravex.app.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.UUID;

/**
 * Holds no channel object of its own; the Channel is built in userChannel from the current field
 * values once the photo upload has finished.
 */
public class BroadcastCreate extends BaseActionBarActivity implements ImageChooserListener {
    /**
     * Shown on the ID field when its length is not exactly 10, the length onCreate generates.
     */
    private static final String ERROR_ID_MSG = "10 characters required";
    private static final String REQUIRED_MSG = "Required";
    private EditText edtName, edtID, edtDescription;
    private TextView txtName, txtID, txtDescription, txtAddPhoto;
    private CheckBox checkChannel;
    private Button btnCreate;
    private CircleImageView photoButton;

    /**
     * Path returned by ImageChooserManager.choose and the request type used; both are written to
     * the instance state and passed back to a new manager in reinitializeImageChooser.
     */
    private String filePath;
    private int chooserType;
    private ImageChooserManager imageChooserManager;
    private ImageView plusImageView;
    /**
     * Stored as the new channel's following count; it starts at 0 and nothing in this class
     * changes it.
     */
    private int followingCount = 0;
    /**
     * Shown while the photo file uploads and dismissed in that upload's callback.
     */
    private ProgressDialog progressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast_create);
        // The views bound in onLayout must already exist here, because edtID and btnCreate are
        // used right after setContentView.
        btnArrow.setVisibility(View.VISIBLE);
        // A random UUID without dashes is 32 hex characters, so the first 10 are taken; for
        // example 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000
        // and then 123e4567e8. Math.min returns 10 for that length.
        String uuid = UUID.randomUUID().toString().replaceAll("-", "");
        String uniqueChannelID = uuid
                .substring(0, Math.min(uuid.length(), 10));
        edtID.setText(uniqueChannelID);
        // The generated ID cannot be edited, so the length check in userChannel passes unless the
        // text is changed in code.
        edtID.setEnabled(false);
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If there is no connection the tap does nothing, and no validation or upload
                // starts.
                if (isConnected()) {
                    userChannel();
                }
            }
        });
        // Registering is needed for openContextMenu to show the menu built in onCreateContextMenu
        // for this view.
        registerForContextMenu(photoButton);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BroadcastCreate.this.openContextMenu(photoButton);
            }
        });
    }

    @Override
    protected void onLayout() {
        edtName = (EditText) findViewById(R.id.edtName);
        edtName.setTypeface(robotoreg);
        edtID = (EditText) findViewById(R.id.edtId);
        edtID.setTypeface(robotoreg);
        edtDescription = (EditText) findViewById(R.id.edtDescription);
        edtDescription.setTypeface(robotoreg);
        txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(robotoreg);
        txtID = (TextView) findViewById(R.id.txtID);
        txtID.setTypeface(robotoreg);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        txtDescription.setTypeface(robotoreg);
        txtAddPhoto = (TextView) findViewById(R.id.txtAddPhoto);
        txtAddPhoto.setTypeface(robotoreg);
        checkChannel = (CheckBox) findViewById(R.id.checkChannel);
        checkChannel.setTypeface(robotoreg);
        btnCreate = (Button) findViewById(R.id.btnCreate);
        btnCreate.setTypeface(robotoreg);
        photoButton = (CircleImageView) findViewById(R.id.photoButton);
        plusImageView = (ImageView) findViewById(R.id.plusImageView);
    }

    /**
     * Validates the form, then uploads the photo, saves the Channel, saves a Subscription and
     * starts the follow call, each step running in the previous step's success callback. Any
     * failure shows a message and stops the chain, and the screen stays open.
     */
    public void userChannel() {
        // Old errors are cleared first, so only the first failing check below shows an error.
        edtName.setError(null);
        edtID.setError(null);
        edtDescription.setError(null);
        // Checks run in this order (photo, name, ID length exactly 10, description), and only the
        // first that fails is reported.
        if (photoButton.getDrawable() == null) {
            alert("Please select a photo");
        } else if (edtName.length() == 0) {
            edtName.setError(getError(REQUIRED_MSG));
        } else if (edtID.length() != 10) {
            edtID.setError(getError(ERROR_ID_MSG));
        } else if (edtDescription.length() ==0) {
            edtDescription.setError(getError(REQUIRED_MSG));
        } else {
            // Read now and captured as final, so the callbacks use the ID as it was at submit
            // time.
            final String channelId = edtID.getText().toString().trim();
            //convert bitmap to bytearray
            Bitmap bitmap = ((BitmapDrawable) photoButton.getDrawable()).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG quality 40 out of 100 keeps the uploaded file small.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream);
            byte[] image = stream.toByteArray();
            // Create the ParseFile
            final ParseFile file = new ParseFile("profile_pic.jpg", image);
            // Upload the image into Parse Cloud
            progressDialog = ProgressDialog.show(context, "PRIRAVEX",
                    "Please wait... ");
            file.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // The dialog closes when the file upload finishes, so nothing is shown while
                    // the channel and subscription save.
                    progressDialog.dismiss();
                    if (e != null) {
                        alert(e.getMessage());
                    } else {
                        // The Channel is built only after the upload succeeds, so setPhoto gets a
                        // file that is already stored.
                        final Channel channel = new Channel();
                        channel.setChannelName(edtName.getText().toString().trim());
                        channel.setChannelId(channelId);
                        channel.setDescription(edtDescription.getText().toString().trim());
                        channel.setPhoto(file);
                        channel.setProfileId(getSavedString(Constants.PROFILE_ID));
                        channel.setIsActive(true);
                        // A checked box means the channel is not searchable; unchecked stores
                        // true.
                        channel.setProfileSearchable(checkChannel.isChecked() ? false : true);
                        channel.setFollowing(followingCount);
                        channel.setDeactivateReason("");
                        channel.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null) {
                                    try {
                                        int errorCode = e.getCode();
                                        // Connection failures and script errors get the app's
                                        // connectivity message and return early; any other code
                                        // falls through to the exception's own text.
                                        if (errorCode == ParseException.CONNECTION_FAILED || errorCode == ParseException.SCRIPT_ERROR) {
                                            alert(getResources().getString(R.string.connectivity_error));
                                            return;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    alert(e.getLocalizedMessage() + "\n please try again later");
                                } else {
                                    // Links the current profile to the new channel, using the
                                    // objectId that the server assigned when the save succeeded.
                                    Subscription subs = new Subscription();
                                    subs.setProfileId(getSavedString(Constants.PROFILE_ID));
                                    subs.setChannelId(channel.getObjectId());
                                    Log.v("Object found", channel.getProfileId());
                                    subs.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e != null) {
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                }
                                                Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                            } else {
                                                // follow runs in the background and its result is
                                                // not awaited; the activity returns RESULT_OK and
                                                // finishes at once.
                                                follow(channel.getObjectId());
                                                setResult(RESULT_OK, new Intent());
                                                finish();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Select Image Source");

        // Item IDs 1 and 2 are the ones onContextItemSelected switches on; changing them here
        // means changing them there too.
        menu.add(0, 1, 0, "Take Picture");
        menu.add(0, 2, 0, "Choose from Gallery");
    }

    /**
     * Calls the follow cloud function with the channel's objectId. A failure is only printed and
     * does not reach the user or change the result of the create.
     */
    private void follow(String channelID) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(Constants.CLOUDF_FOLLOW_UNFOLLOW_CHANNEL_ID, channelID);
        ParseCloud.callFunctionInBackground(Constants.CLOUDF_FOLLOW, params,
                new FunctionCallback<Object>() {
                    @Override
                    public void done(Object result, ParseException e) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.v(tag, "id: " + item.getItemId());
        // IDs other than 1 and 2 are left to the superclass.
        switch (item.getItemId()) {
            case 1:
                takePicture();
                break;
            case 2:
                chooseImage();
                break;
        }
        return super.onContextItemSelected(item);
    }

    private void chooseImage() {
        // pick picture from gallery
        chooserType = ChooserType.REQUEST_PICK_PICTURE;
        imageChooserManager = new ImageChooserManager(this,
                ChooserType.REQUEST_PICK_PICTURE, Constants.tempFolder, true);
        imageChooserManager.setImageChooserListener(this);
        try {
            // The returned path is kept for reinitializeImageChooser; any exception is printed and
            // no chooser opens.
            filePath = imageChooserManager.choose();
            Log.v(tag, "File Path:" + filePath);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void takePicture() {
        // capture picture with camera
        chooserType = ChooserType.REQUEST_CAPTURE_PICTURE;
        imageChooserManager = new ImageChooserManager(this, ChooserType.REQUEST_CAPTURE_PICTURE, Constants.tempFolder,true);
        imageChooserManager.setImageChooserListener(this);
        try {
            filePath = imageChooserManager.choose();
            Log.v(tag, "File Path:" + filePath);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onImageChosen(final ChosenImage image) {
        // The callback is moved onto the UI thread before it touches the views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (image != null) {
                    plusImageView.setVisibility(View.INVISIBLE);
                    photoButton.setImageURI(Uri.parse(new File(image.getFileThumbnail()).toString()));
                    // This second setImageURI replaces the first, so the small thumbnail is what
                    // stays in the photo view and what userChannel later uploads.
                    photoButton.setImageURI(Uri.parse(new File(image.getFileThumbnailSmall()).toString()));
                }
            }
        });
    }

    @Override
    public void onError(String reason) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes are ignored, and the photo view keeps its
        // current image.
        if (resultCode == RESULT_OK) {
            if (requestCode == ChooserType.REQUEST_PICK_PICTURE || requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) {
                // A null manager means the activity was recreated while the chooser was open; it
                // is rebuilt from the restored chooserType and filePath before submit.
                if (imageChooserManager == null) {
                    reinitializeImageChooser();
                }
                imageChooserManager.submit(requestCode, data);
            }
        }
    }

    private void reinitializeImageChooser() {
        imageChooserManager = new ImageChooserManager(this, chooserType, Constants.tempFolder, true);
        imageChooserManager.setImageChooserListener(this);
        // Passes the path from the original choose call so the manager can find the chosen or
        // captured file.
        imageChooserManager.reinitialize(filePath);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onRestoreInstanceState.
        outState.putInt("chooser_type", chooserType);
        outState.putString("media_path", filePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Each key is read only if it is present, so a missing key keeps the field's default
            // value.
            if (savedInstanceState.containsKey("chooser_type")) {
                chooserType = savedInstanceState.getInt("chooser_type");
            }
            if (savedInstanceState.containsKey("media_path")) {
                filePath = savedInstanceState.getString("media_path");
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
}
