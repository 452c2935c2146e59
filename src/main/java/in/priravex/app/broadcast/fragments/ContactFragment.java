/*
 * Shows a shared contact and lets the user save it to the device. media carries the name, an
 * optional thumbnail URL, and the numbers packed as "type:number" pairs joined by ";".
 * onCreateView splits that string to build one row per number in llNumbers, and addToContact
 * splits it the same way to build phone rows for the system insert-contact screen. The thumbnail
 * that Picasso loads into imgProfilePic also becomes the contact photo, read back from the view as
 * a bitmap.
 */
package in.priravex.app.broadcast.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import in.priravex.app.R;
import in.priravex.app.message.models.ChannelMedia;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ContactFragment extends BaseFragment {

    /**
     * Holds the loaded thumbnail; addToContact reads its drawable as the photo source.
     */
    private CircleImageView imgProfilePic;
    private TextView txtName;
    private LinearLayout llNumbers;
    private LinearLayout llProgress;
    private ProgressBar pbProgress;
    private TextView txtProgress;

    public static ContactFragment newInstance(int position, ChannelMedia media) {
        ContactFragment fragment = new ContactFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putSerializable("media",media);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact,container,false);

        imgProfilePic = (CircleImageView)view.findViewById(R.id.imgProfilePic);
        txtName = (TextView)view.findViewById(R.id.txtName);
        llNumbers = (LinearLayout)view.findViewById(R.id.llNumbers);
        llProgress = (LinearLayout)view.findViewById(R.id.llProgress);
        pbProgress = (ProgressBar)view.findViewById(R.id.pbProgress);
        txtProgress = (TextView)view.findViewById(R.id.txtProgress);

        txtName.setText(media.getContactName());

        Button btnAdd = (Button)view.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            addToContact(media);
            }
        });

        // Without a thumbnail URL the image view keeps its layout default, and addToContact later
        // puts no photo fields in its last row.
        if(media.getThumbnailUrl()!=null) {
            Picasso
                    .with(container.getContext())
                    .load(media.getThumbnailUrl())
                    .fit()
                    .centerInside()
                    .into(imgProfilePic);
        }

        // "2:100;1:200" splits into "2:100" and "1:200"; in each, part 0 is the numeric type and
        // part 1 the number. An entry without a colon makes index 1 throw.
        String numbers[] = media.getContactNo().split(";");
        for (String number: numbers) {
            View itemView = inflater.inflate(R.layout.item_phone_number,llNumbers,false);
            TextView txtNumber = (TextView) itemView.findViewById(R.id.txtNumber);
            TextView txtType = (TextView) itemView.findViewById(R.id.txtType);
            // getNumberType turns "2" into "Mobile".
            txtType.setText(getNumberType(number.split(":")[0]));
            // The raw number is shown with the device's locale formatting applied.
            txtNumber.setText(PhoneNumberUtils.formatNumber(number.split(":")[1]));

            llNumbers.addView(itemView);
        }

        return view;
    }

    /**
     * Opens the system insert-contact screen, prefilled with the name, one phone row per packed
     * entry and, when a thumbnail exists, a photo row.
     */
    private void addToContact(ChannelMedia media) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType("vnd.android.cursor.dir/contact");
        ArrayList<ContentValues> data = new ArrayList<ContentValues>();

        String numbers[] = media.getContactNo().split(";");
        for (String number: numbers) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            // Same split as in onCreateView; the type string goes in unparsed and the number
            // unformatted.
            row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number.split(":")[1]);
            row.put(ContactsContract.CommonDataKinds.Phone.TYPE, number.split(":")[0]);
            data.add(row);
        }

        intent.putExtra(ContactsContract.Intents.Insert.NAME, media.getContactName());
        // "data" is the key under which the insert action reads extra data rows such as phones and
        // photos.
        intent.putParcelableArrayListExtra("data",data);

        // Built after the phone rows and appended last, whether or not it gets photo fields.
        ContentValues row = new ContentValues();
        if (media.getThumbnailUrl() != null) {
            row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

            // Takes whatever bitmap imgProfilePic shows at the moment of the click, that is, the
            // thumbnail Picasso loaded.
            Bitmap bitmap = ((BitmapDrawable) imgProfilePic.getDrawable()).getBitmap();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

// compress the Bitmap object into PNG image format into the ByteArrayOutputStream
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

            // The quality value 100 has no effect for PNG, which is lossless; the photo is stored
            // as these PNG bytes.
            row.put(ContactsContract.CommonDataKinds.Photo.PHOTO,stream.toByteArray());
        }
        data.add(row);

        startActivity(intent);
    }

    /**
     * Maps the numeric type from the packed string to a label. A value matching no case gives "",
     * and a non-numeric value makes parseInt throw NumberFormatException.
     */
    private String getNumberType(String type){
        int num = Integer.parseInt(type);
        String typeLabel = "";
        switch (num){
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM: typeLabel = "Custom";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: typeLabel = "Home";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: typeLabel = "Mobile";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: typeLabel = "Work";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK: typeLabel = "Work Fax";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME: typeLabel = "Home Fax";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER: typeLabel = "Pager";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER: typeLabel = "Other";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK: typeLabel = "Callback";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR: typeLabel = "Car";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN: typeLabel = "Company Main";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN: typeLabel = "ISDN";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN: typeLabel = "Main";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX: typeLabel = "Other Fax";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO: typeLabel = "Radio";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX: typeLabel = "Telex";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD: typeLabel = "TTY TDD";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE: typeLabel = "Work Mobile";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER: typeLabel = "Work Pager";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT: typeLabel = "Assistant";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MMS: typeLabel = "MMS";
                break;
        }
        return typeLabel;
    }
}
