/*
 * Stand-in for Google's push service (Firebase Cloud Messaging) as Robolectric runs the app: a
 * Robolectric shadow of FirebaseMessaging, listed in src/test/resources/robolectric.properties.
 * getInstance() answers without a FirebaseApp and getToken() hands out a push token made on the
 * spot, so Calls.registerPush reaches the relay. Pushes themselves are delivered by handing a
 * RemoteMessage to PushService.onMessageReceived, as the service would.
 */
package dev.zensania.stubs;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import java.lang.reflect.Field;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(FirebaseMessaging.class)
public class PushServiceStandIn {
    private static FirebaseMessaging instance;
    /** The token this device holds now; a new one is made for each test run. */
    public static String token = "push-" + UUID.randomUUID();

    @Implementation
    public static synchronized FirebaseMessaging getInstance() throws Exception {
        if (instance == null) {
            // Made without its constructor, which needs a FirebaseApp; $$robo$init attaches the shadow.
            Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            Object u = unsafe.get(null);
            instance = (FirebaseMessaging) u.getClass().getMethod("allocateInstance", Class.class)
                .invoke(u, FirebaseMessaging.class);
            ReflectionHelpers.callInstanceMethod(instance, "$$robo$init");
        }
        return instance;
    }

    @Implementation
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
