package go.dev.newui.utility;

import go.dev.newui.NLogActivity;

public class Constants {
    /**
     * The log viewer while it is open, null otherwise.
     */
    public static NLogActivity logActivity;
}
