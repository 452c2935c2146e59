// Stand-in for the a_vcard library (vCard composer): the error VCardComposer.createVCard throws
// when it cannot write a card.
package a_vcard.android.syncml.pim.vcard;

public class VCardException extends Exception {

    public VCardException(String message) {
        super(message);
    }
}
