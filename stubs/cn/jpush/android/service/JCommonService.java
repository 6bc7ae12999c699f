/* Stand-in for JPush's JCommonService (stubs/): the service the app's PushService extends. With no push
 * server there is no connection to hold, so nothing binds to it. */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
