/*
 * Stand-in for Tapjoy's TapjoyConnectFlag (Tapjoy SDK, not served).
 * Written from the app's calls: TapjoyConnectFlag.CONNECT_FLAG_DEFAULTS passed to Tapjoy.connect.
 */
package com.tapjoy;

import java.util.Collections;
import java.util.Map;

public final class TapjoyConnectFlag {
    /** The default connect flags: none set. */
    public static final Map<String, Object> CONNECT_FLAG_DEFAULTS = Collections.emptyMap();

    private TapjoyConnectFlag() {
    }
}
