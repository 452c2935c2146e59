/*
 * Screen for editing an existing broadcast channel, found by the object ID passed in the launching
 * intent. onCreate loads the channel in the background and fills the form, and it keeps the loaded
 * object in the channel field for the later save. The photo can be replaced from the camera or
 * gallery through an ImageChooserManager, in the same way as on the create screen. On Done the
 * fields are checked, the displayed photo is uploaded as a new file, and the name, description,
 * searchable flag and photo are saved on that same Channel, after which the channel list is opened
 * and this screen closes. chooserType and filePath are kept in the instance state so a chooser
 * result survives recreation of the activity.
 */
package in.priravex.app.broadcast;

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

import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import in.priravex.app.R;
import in.priravex.app.listen.models.Channel;
import in.priravex.app.utils.BaseActionBarActivity;
import in.priravex.app.utils.Constants;
import in.priravex.app.utils.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Loads one Channel, lets the user change its name, description, searchability and photo, and
 * saves those changes back to the same object.
 */
public class BroadcastEdit extends BaseActionBarActivity implements ImageChooserListener {
    /**
     * Shown when the ID field does not hold exactly 10 characters.
     */
    private static final String ERROR_ID_MSG = "10 characters required";
    private static final String REQUIRED_MSG = "Required";
    private EditText edtName, edtID, edtDescription;
    private TextView txtName, txtID, txtDescription, txtEditPhoto;
    private CheckBox checkChannel;
    private Button btnDone;
    private CircleImageView photoButton;

    private String filePath;
    private int chooserType;
    private ImageChooserManager imageChooserManager;
    private ImageView plusImageView;
    private ImageLoader imageLoader;
    /**
     * Set only by a successful load in getChannel; editChannel writes into this same object, so
     * the save updates the channel and does not create a new one.
     */
    private Channel channel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast_edit);
        btnArrow.setVisibility(View.VISIBLE);
        // Loading and every listener depend on a connection at start-up; without one Done and the
        // photo view do nothing.
        if (isConnected()) {
            getChannel();
            btnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editChannel();
                }
            });
            registerForContextMenu(photoButton);
            photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BroadcastEdit.this.openContextMenu(photoButton);
                }
            });
        }
    }

    /**
     * Fetches the Channel whose objectId comes from the intent extra keyed by
     * BroadcastChannelList.OBJECT_ID. On success it stores the channel and fills the form; on
     * failure it shows an alert and leaves the form empty.
     */
    private void getChannel() {
        String objectId = getIntent().getStringExtra(BroadcastChannelList.OBJECT_ID);
        ParseQuery<Channel> query = new ParseQuery<>(Channel.class);
        loadProgressDialog("", "Please wait... ");
        query.getInBackground(objectId, new GetCallback<Channel>() {
            @Override
            public void done(Channel parseObject, ParseException e) {
                // The dialog is dismissed before either branch runs, so it closes on success and
                // on failure.
                dismissProgressDialog();
                if (e != null) {
                    try {
                        int errorCode = e.getCode();
                        // Connection failures and script errors get the app's connectivity
                        // message; other codes show the exception's text.
                        if (errorCode == ParseException.CONNECTION_FAILED || errorCode == ParseException.SCRIPT_ERROR) {
                            alert(getResources().getString(R.string.connectivity_error));
                            return;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    alert(e.getLocalizedMessage());
                } else {
                    channel = parseObject;
                    String imagePath = channel.getPhoto().getUrl();
                    edtID.setText(channel.getChannelId());
                    edtName.setText(channel.getChannelName());
                    edtDescription.setText(channel.getDescription());
                    // The checkbox means "not searchable", so it is shown as the inverse of the
                    // stored flag, the same meaning editChannel writes back.
                    checkChannel.setChecked(!channel.getSearchable());
                    // Picasso loads the photo asynchronously, so the photo view may stay empty for
                    // a short time after the text fields are filled.
                    Picasso.with(context).load(imagePath).fit().centerInside().into(photoButton);
                }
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
        txtEditPhoto = (TextView) findViewById(R.id.txtEditPhoto);
        txtEditPhoto.setTypeface(robotoreg);
        checkChannel = (CheckBox) findViewById(R.id.checkChannel);
        checkChannel.setTypeface(robotoreg);
        btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setTypeface(robotoreg);
        photoButton = (CircleImageView) findViewById(R.id.photoButton);
        plusImageView = (ImageView) findViewById(R.id.plusImageView);
        // Hidden from the start because an existing channel already has a photo.
        plusImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs the same checks as the create screen, then uploads the photo and saves the edited
     * channel. It needs channel to have been loaded by getChannel, and on success it opens the
     * channel list and closes this screen.
     */
    public void editChannel() {
        edtName.setError(null);
        edtID.setError(null);
        edtDescription.setError(null);
        // Only the first failing check is reported, in this order: photo, name, ID length exactly
        // 10, description.
        if (photoButton.getDrawable() == null) {
            alert("Please select a photo");
        } else if (edtName.length() == 0) {
            edtName.setError(getError(REQUIRED_MSG));
        } else if (edtID.length() != 10) {
            edtID.setError(getError(ERROR_ID_MSG));
        } else if (edtDescription.length() == 0) {
            edtDescription.setError(getError(REQUIRED_MSG));
        } else {
            // The dialog stays up until the channel is saved, so Done can't start a second save.
            loadProgressDialog("", "Please wait... ");
            //convert bitmap to bytearray
            Bitmap bitmap = ((BitmapDrawable) photoButton.getDrawable()).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG quality 40 out of 100, the same as used when the channel was created.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream);
            byte[] image = stream.toByteArray();
            // Create the ParseFile
            final ParseFile file = new ParseFile("profile_pic.jpg", image);
            // Upload the image into Parse Cloud
            file.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    //Check if image uploaded
                    if (e != null) {
                        // On an upload failure the dialog is closed here; on success it stays up
                        // until the channel save returns.
                        dismissProgressDialog();
                        try {
                            int errorCode = e.getCode();
                            if (errorCode == ParseException.CONNECTION_FAILED || errorCode == ParseException.SCRIPT_ERROR) {
                                alert(getResources().getString(R.string.connectivity_error));
                                return;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        alert(e.getMessage());
                    }
                    // If no errors, save parse object
                    else {
                        // The channel ID is not written here, so the stored ID stays the same
                        // whatever the ID field shows.
                        channel.setChannelName(edtName.getText().toString().trim());
                        channel.setDescription(edtDescription.getText().toString().trim());
                        // A checked box stores false, matching the inversion used when the form is
                        // filled.
                        channel.setProfileSearchable(checkChannel.isChecked() ? false : true);
                        channel.setPhoto(file);
                        channel.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // The dialog is closed before the result is checked, so both
                                // outcomes leave no dialog behind.
                                dismissProgressDialog();
                                //display error
                                if (e != null) {
                                    try {
                                        int errorCode = e.getCode();
                                        if (errorCode == ParseException.CONNECTION_FAILED || errorCode == ParseException.SCRIPT_ERROR) {
                                            alert(getResources().getString(R.string.connectivity_error));
                                            return;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    alert(e.getMessage());
                                }
                                // If no errors, close activity and open the channel list
                                else {
                                    // startActivity with a class is the base activity's helper;
                                    // this screen closes and the channel list opens.
                                    finish();
                                    startActivity(BroadcastChannelList.class);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Select Image Source");
        // Item IDs 1 and 2 must match the cases in onContextItemSelected.
        menu.add(0, 1, 0, "Take Picture");
        menu.add(0, 2, 0, "Choose from Gallery");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.v(tag, "id: " + item.getItemId());
        // Other item IDs are left to the superclass.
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
            // The path is kept for reinitializeImageChooser; any exception is printed and no
            // chooser opens.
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
        imageChooserManager = new ImageChooserManager(this, ChooserType.REQUEST_CAPTURE_PICTURE, Constants.tempFolder, true);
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
                    // This replaces the image set just above, so the small thumbnail is what
                    // editChannel later uploads.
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
        // Only successful results for the two chooser request codes are passed on to the manager.
        if (resultCode == RESULT_OK) {
            if (requestCode == ChooserType.REQUEST_PICK_PICTURE || requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) {
                // A null manager means the activity was recreated during the chooser; it is
                // rebuilt from the restored chooserType and filePath.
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
        // Gives the manager the path from the original choose call so it can find the chosen or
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
            // Each key is read only if it is present, so a missing key keeps the default value.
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
