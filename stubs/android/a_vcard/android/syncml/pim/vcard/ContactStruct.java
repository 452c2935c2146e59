// Stand-in for the a_vcard library (vCard composer): the contact a card is written from, a name
// and the phone numbers added to it.
package a_vcard.android.syncml.pim.vcard;

import java.util.ArrayList;
import java.util.List;

public class ContactStruct {

    public static class PhoneData {
        /** A phone TYPE code of ContactsContract.CommonDataKinds.Phone (0 custom, 1 home, 2 mobile, ...). */
        public int type;
        public String data;
        public String label;
        public boolean isPrimary;
    }

    public String name;
    public List<PhoneData> phoneList;

    public void addPhone(int type, String data, String label, boolean isPrimary) {
        if (phoneList == null) {
            phoneList = new ArrayList<PhoneData>();
        }
        PhoneData phone = new PhoneData();
        phone.type = type;
        phone.data = data;
        phone.label = label;
        phone.isPrimary = isPrimary;
        phoneList.add(phone);
    }
}
