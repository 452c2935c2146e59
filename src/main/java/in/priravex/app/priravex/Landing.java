/*
 * Advances a launch counter shared with Intro through saved preferences, cycling it 0, 1, 2 and
 * back to 0 on each creation, and shows the landing layout.
 */
package in.priravex.app.priravex;

import android.os.Bundle;

import in.priravex.app.R;
import in.priravex.app.utils.BaseActionBarActivity;

public class Landing extends BaseActionBarActivity {
    private int LIMIT = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        int count = getSavedInt(Intro.START_COUNT, 0);
        // With LIMIT at 2, a stored 2 resets to 0 instead of rising to 3.
        if (count != LIMIT) {
            count++;
            saveInt(Intro.START_COUNT, count);
        } else {
            saveInt(Intro.START_COUNT, 0);
        }
    }

    @Override
    protected void onLayout() {

    }
}
