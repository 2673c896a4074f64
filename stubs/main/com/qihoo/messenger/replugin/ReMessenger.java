/* Stand-in for the host framework's messenger: it serves objects inside this one process. */
package com.qihoo.messenger.replugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A plug-in serves an object; the host looks it up by one of the interfaces it implements. */
public class ReMessenger {
    private static final Map<Class<?>, Object> SERVED = new ConcurrentHashMap<>();

    public Server asServer() {
        return new Server();
    }

    /** The object served under type, or null when none is. */
    public static <T> T lookup(Class<T> type) {
        return type.cast(SERVED.get(type));
    }

    public static final class Server {
        public void serve(Object api) {
            for (Class<?> type : api.getClass().getInterfaces()) {
                SERVED.put(type, api);
            }
        }
    }
}
