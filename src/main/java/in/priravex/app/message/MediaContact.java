/*
 * Lets the user pick a device contact and copies its name, typed phone numbers and photo URI into
 * a Media object. It reports that object to the listener, then stores it on Parse as a broadcast
 * Media record. pickUpContent opens the system contact picker. onActivityResult reads the chosen
 * row, queries its phone rows and calls parseUpload. parseUpload joins the numbers into one
 * "type:number;..." string. When the contact has a photo URI, it first uploads the photo as a PNG
 * ParseFile so the record can point to it.
 */
package in.priravex.app.message;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MediaContact extends MediaAbstract {

    private String tag = "MediaContact";
    private String phoneNumber="";
    public MediaContact(Context context, Activity activity, ContentChooseListener contentChooseListener) {
        super(context, activity, contentChooseListener);
        // Field initialisers run after super returns and before this body, so media is non-null
        // here even though it is declared further down.
        media.mediaType = MediaFactory.MEDIA_CONTACT;
        // onActivityResult accepts a result only when its code equals this value, so the picker
        // has to be launched with it.
        requestCode = MediaFactory.MEDIA_CONTACT;
    }
    private Media media = new Media();


    Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
    String _ID = ContactsContract.Contacts._ID;
    String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
    String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;
    Uri PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    String Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
    String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
    Uri EmailCONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
    String EmailCONTACT_ID = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
    String DATA = ContactsContract.CommonDataKinds.Email.DATA;
    String PHOTO_URI = ContactsContract.Contacts.PHOTO_URI;
    private int requestCode;

    @Override
    public void pickUpContent(int requestCode) {
        Intent contactPickerIntent =
                new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // The picker's answer comes back through the activity's onActivityResult, which has to
        // forward it here.
        activity.startActivityForResult(contactPickerIntent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-OK result or a different request code goes to the else branch and reports (null,
        // null), so cancelling the picker still notifies the listener.
        if (this.requestCode == requestCode && resultCode==Activity.RESULT_OK ) {
            try {
                // Any exception in this block, such as a null intent or cursor, an empty row or a
                // missing column, is caught below and reported as an Error with no media.
                Uri contactData = data.getData();
                ContentResolver resolver = context.getContentResolver();
                // This holds the contact URI only until the photo URI replaces it further down.
                media.contentUrl = contactData.toString();
                Cursor c = resolver.query(contactData, null, null, null, null);

                c.moveToFirst();

                // The column holds a count as text, so "0" skips the phone query and any positive
                // value runs it.
                int hasPhoneNumber = Integer.parseInt(c.getString(c.getColumnIndex(HAS_PHONE_NUMBER)));

                Log.v(tag,"hasPhoneNumber: "+hasPhoneNumber);

                String contactId = c.getString(c.getColumnIndex(_ID));
                media.contact = new Contact();
                media.contact.displayName = c.getString(c.getColumnIndex(DISPLAY_NAME));

                if (hasPhoneNumber > 0) {
                    // Selects every phone row whose contact id equals the picked contact's _ID,
                    // passed as a bound argument.
                    Cursor phones = resolver.query(PhoneCONTENT_URI, null, Phone_CONTACT_ID + " = ?", new String[]{contactId}, null);
                    c.moveToFirst();

                    while (phones.moveToNext()) {
                        // DATA2 is the phone type column, read as text. Type and number are
                        // appended together for each row, so index i of numberType matches index i
                        // of phoneNumber, and parseUpload relies on that pairing.
                        media.contact.numberType.add(phones.getString(phones.getColumnIndex(ContactsContract.Data.DATA2)));
                        media.contact.phoneNumber.add(phones.getString(phones.getColumnIndex(NUMBER)));
                        Log.v(tag,"phoneCursor: "+phones.getString(phones.getColumnIndex(NUMBER)));
                        Log.v(tag,"TYPE: "+phones.getString(phones.getColumnIndex(ContactsContract.Data.DATA2)));
                    }
                    phones.close();
                }
                // A contact without a photo gives null here, which leaves thumbnailUrl null and
                // makes parseUpload save the record without any file.
                media.contact.photoUri = c.getString(c.getColumnIndex(PHOTO_URI));
                media.thumbnailUrl = media.contact.photoUri;
                media.contentUrl = media.contact.photoUri;
                c.close();
                // The listener gets the filled media before the upload starts; upload completion
                // arrives separately through onParseUpload.
                contentChooseListener.onContentChoose(null, media);
                parseUpload();

            } catch (Exception excep) {
                excep.printStackTrace();
                Error error = new Error(excep.getMessage());
                contentChooseListener.onContentChoose(error, null);
            }
        }else
        {
            contentChooseListener.onContentChoose(null,null);
        }
    }



    @Override
    public void parseUpload() {

        // Without a photo, only the record is saved, carrying name and numbers but no thumbnail.
        if(media.thumbnailUrl==null) {
            final in.priravex.app.broadcast.models.Media parseMedia =
                    new in.priravex.app.broadcast.models.Media();
            parseMedia.setType(requestCode);
            parseMedia.setMessageId(messageID);
            parseMedia.setContactName(media.contact.displayName);
            // entries are "type:number", separated by ';'
            String phone = "";
             for( int i=0;i<media.contact.phoneNumber.size();i++) {

                 phone = phone + media.contact.numberType.get(i);

                 phone = phone+":";
                 phone = phone+ media.contact.phoneNumber.get(i);

                 // The separator goes only between entries. Numbers "111" (type 2) and "222" (type
                 // 1) give "2:111;1:222", one number gives "2:111", and none gives an empty
                 // string.
                 if((i+1)!=media.contact.phoneNumber.size()) {
                     phone = phone + ";";
                 }
            }
            Log.v(tag,"PHONE NUMBER1 "+phone);
            parseMedia.setContactNo(phone);

            parseMedia.saveInBackground(

                    new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            // These run whether or not the save failed; e is null on success, and
                            // parseObject is set in both cases.
                            media.isLoading = false;
                            media.parseObject = parseMedia;


                            contentChooseListener.onParseUpload(e);
                        }
                    });
        } else {


            byte[] bytesContentThumbnail;


            try {
                // Loads the full contact photo through the content resolver and re-encodes it as
                // PNG, a lossless format.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), Uri.parse(media.thumbnailUrl));
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                bytesContentThumbnail = stream.toByteArray();
            } catch (IOException e) {
                // A failed photo read ends the upload with the error and no record saved.
                e.printStackTrace();
                media.isLoading = false;
                contentChooseListener.onParseUpload(new ParseException(e));
                return;

            }

            fileThumbnail = new ParseFile("content_thumbnail", bytesContentThumbnail);

            // The record is created only after the photo file has saved, so it can reference the
            // uploaded ParseFile. A file failure reports e and saves no record.
            fileThumbnail.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        media.isLoading = false;
                        contentChooseListener.onParseUpload(e);


                    } else {
                        final in.priravex.app.broadcast.models.Media parseMedia =
                                new in.priravex.app.broadcast.models.Media();

                        parseMedia.setType(requestCode);
                        if (media.thumbnailUrl != null) {
                            parseMedia.setThumbnailUrl(fileThumbnail);
                        }
                        parseMedia.setMessageId(messageID);
                        parseMedia.setContactName(media.contact.displayName);
                        String phone = "";
                       for( int i=0;i<media.contact.phoneNumber.size();i++) {

                           phone = phone + media.contact.numberType.get(i);

                           phone = phone+":";
                           phone = phone+ media.contact.phoneNumber.get(i);

                           if((i+1)!=media.contact.phoneNumber.size()) {
                               phone = phone + ";";
                           }
                        }
                        Log.v(tag,"PHONE NUMBER 2 "+phone);
                        parseMedia.setContactNo(phone);

                        parseMedia.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                media.isLoading = false;
                                media.parseObject = parseMedia;


                                contentChooseListener.onParseUpload(e);
                            }
                        });
                    }
                }
            });
        }
    }


}
