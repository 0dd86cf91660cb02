/*
 * Stand-in for Tapjoy's TJConnectListener (Tapjoy SDK, not served).
 * Written from the app's calls: DiaryApp implements onConnectSuccess() and onConnectFailure().
 */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
