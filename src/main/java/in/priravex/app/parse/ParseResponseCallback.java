package in.priravex.app.parse;

import com.parse.ParseException;

/**
 * A Callback interface for Parse Async Calls
 */
public interface ParseResponseCallback{

    /**
     * Defines the callback when Parse operation is successfull
     */
    void onSuccessBack();

    /**
     * Defines the callback when Parse operation fails
     * @param e Error
     */
    void onErrorBack(ParseException e);
}
