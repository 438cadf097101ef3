/*
 * Wraps the Facebook SDK lifecycle helper, swallowing exceptions from its onCreate, and can
 * install an active Session built for a given application ID.
 */
package com.garlano.utils.social;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;

public class KBRUiLifecycleHelper extends UiLifecycleHelper {

    private Activity myActivity;

    public KBRUiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        super(activity, callback);

        myActivity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        // Any exception from the base onCreate is discarded, so activity creation continues.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception ignored) {

        }
    }


    public void setFacebookApplicationID(String facebookApplicationID) {
        Session s = Session.getActiveSession();
        // Only acts without an active session; a later call with another ID changes nothing.
        if (s == null) {
            s = new Session.Builder(myActivity).setApplicationId(facebookApplicationID)
                    .build();
            Settings.setApplicationId(facebookApplicationID);
            Session.setActiveSession(s);
        }
    }

}
