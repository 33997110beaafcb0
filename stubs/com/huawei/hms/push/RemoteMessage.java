// Stand-in for HMS Push's RemoteMessage: holds a message's bundle; its payload is the "data"
// string.
package com.huawei.hms.push;

import android.os.Bundle;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : new Bundle(bundle);
    }

    /** The message payload, or null when the bundle has no "data" string. */
    public String getData() {
        return bundle.getString("data");
    }
}
