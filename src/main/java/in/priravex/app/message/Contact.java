/*
 * Holds one phone contact. phoneNumber and numberType are parallel lists, index by index.
 * getPhoneNumberAll joins each type and number as "type:number", separated by ";".
 */
package in.priravex.app.message;

import java.util.ArrayList;

public class Contact {

    public String displayName;
    public ArrayList<String> phoneNumber = new ArrayList<String>();
    public ArrayList<String> numberType = new ArrayList<String>();
    public String photoUri;
    private String phoneNumberAll;

    /**
     * For types [Mobile, Home] and numbers [111, 222] this returns "Mobile:111;Home:222", and for
     * no numbers it returns "". numberType needs at least as many entries as phoneNumber, or
     * get(i) throws.
     */
    public String getPhoneNumberAll() {
        String joined = "";
        for (int i = 0; i < phoneNumber.size(); i++) {
            joined += numberType.get(i);
            joined += ":";
            joined += phoneNumber.get(i);
            if (i + 1 != phoneNumber.size()) {
                joined += ";";
            }
        }
        return joined;
    }

    public void setPhoneNumberAll(String phoneNumberAll) {
        this.phoneNumberAll = phoneNumberAll;
    }
}
