/*
 * Holds one response's list of notification wrappers, read or replaced as a whole.
 */
package in.priravex.app.inbox.models;

import java.util.ArrayList;

public class NotificationResponse {
    private ArrayList<PriravexNotification> results;

    public ArrayList<PriravexNotification> getResults() {
        return results;
    }

    public void setResults(ArrayList<PriravexNotification> results) {
        this.results = results;
    }
}
