package host;

import android.net.LocalServerSocket;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the device's local (abstract-namespace) server sockets, which Robolectric does not
 * have: it answers "socket not created". Here a name is bound until the socket is closed, and
 * binding a bound name fails as on a device, so the SDK's process locks work in the tests and the
 * example. Registered in src/test/resources/robolectric.properties.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    /**
     * Bindings live only in this static set, so a bound name is seen only inside this JVM. On a
     * device, abstract-namespace names are shared by every process.
     */
    private static final Set<String> BOUND = ConcurrentHashMap.newKeySet();
    private String name;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        if (!BOUND.add(name)) {
            throw new IOException("Address already in use: " + name);
        }
        this.name = name;
    }

    @Implementation
    protected void close() {
        BOUND.remove(name);
    }
}
