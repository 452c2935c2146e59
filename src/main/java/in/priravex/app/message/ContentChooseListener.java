/*
 * Callback pair for media pickers: one reports the chosen content, the other the Parse upload
 * result.
 */
package in.priravex.app.message;

import com.parse.ParseException;

public interface ContentChooseListener {

    public void onContentChoose(Error error, Media media);

    public void onParseUpload(ParseException parseException);
}
