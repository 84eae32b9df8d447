// Stand-in for the OneSignal push SDK: it keeps whether init() ran and the options given.
package com.onesignal;

import android.content.Context;

public final class OneSignal {
    /**
     * Only Notification here; OneSignal also offers None and InAppAlert.
     */
    public enum OSInFocusDisplayOption { Notification }

    public static boolean initialized;
    public static OSInFocusDisplayOption inFocusDisplaying;
    public static boolean unsubscribeWhenNotificationsAreDisabled;

    /**
     * The context is ignored here, unlike OneSignal, which uses it.
     */
    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private OSInFocusDisplayOption displayOption;
        private boolean unsubscribe;

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            displayOption = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            unsubscribe = set;
            return this;
        }

        public void init() {
            inFocusDisplaying = displayOption;
            unsubscribeWhenNotificationsAreDisabled = unsubscribe;
            initialized = true;
        }
    }
}
