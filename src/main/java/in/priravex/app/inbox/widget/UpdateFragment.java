/*
 * Contract for views that reload their list with a supplied context.
 */
package in.priravex.app.inbox.widget;

import android.content.Context;

public interface UpdateFragment {
    public void refreshList(Context context);
}
