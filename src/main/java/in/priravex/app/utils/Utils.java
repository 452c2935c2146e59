/*
 * Two stateless helpers: CopyStream moves every byte from one stream to another in 1024-byte
 * chunks, and valueCount shortens a count into a label with a K or M suffix.
 */
package in.priravex.app.utils;

import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    public static void CopyStream ( InputStream is, OutputStream os ){

        try{
            final int buffer_size = 1024;
            byte[] bytes = new byte[buffer_size];
            for ( ; ; ) {
                // read returns -1 only at end of stream; an exception from either stream ends the
                // copy without reaching the caller, and neither stream is closed here.
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        }catch(Exception ex){}

    }

    public static String valueCount(float channel_value){
        float thousand = 1000;
        float million = 1000000;
        String description;
        // Examples: 999 gives 999, 1500 gives 1.50K, 2345678 gives 2.35M; the number format
        // follows the default locale.
        if(channel_value < thousand){
            description = String.format("%.0f",channel_value);
        }else if(channel_value < million){
            float thousands = channel_value/thousand;
            description = String.format("%.2f",thousands);
            description+="K";
        }else{
            float millions = channel_value/million;
            description = String.format("%.2f",millions);
            description+="M";
        }
        return description;
    }
}
