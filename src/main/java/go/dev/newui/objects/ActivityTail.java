/*
 * Process-wide singleton holding a static list of activities so that all of them can be finished
 * at once. Activities must add and remove themselves.
 */
package go.dev.newui.objects;

import go.dev.newui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityTail {
    private static ActivityTail ourInstance = new ActivityTail();

    private static List<BaseActivity> activityTail = new ArrayList<>();

    public static ActivityTail getInstance() {
        return ourInstance;
    }

    private ActivityTail() {
    }

    public void addToTail(BaseActivity activity){
        activityTail.add(activity);
    }

    public void removeFromTail(BaseActivity activity){
        activityTail.remove(activity);
    }

    /**
     * Only calls finish; the list is not cleared here, so an entry stays until removeFromTail is
     * called for it.
     */
    public void closeAllinTail(){
        for(BaseActivity activity: activityTail){
            activity.finish();
        }
    }
}
