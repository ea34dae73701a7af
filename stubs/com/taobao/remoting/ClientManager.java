// Stand-in for an outside library: caches one TCP transport connection per "host:port".
package com.taobao.remoting;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives a cached {@link Client} per address, connecting on first use and again after the connection closed.
 */
public class ClientManager {

    private static final ClientManager INSTANCE = new ClientManager();

    private final Map<String, TcpClient> clients = new HashMap<String, TcpClient>();

    public static ClientManager getImpl() {
        return INSTANCE;
    }

    /**
     * @param appType only a label
     * @param hostPort "host:port"
     * @throws RemotingException when the connection cannot be made
     */
    public synchronized Client get(String appType, String hostPort) throws RemotingException {
        TcpClient client = clients.get(hostPort);
        if (client == null || client.isClosed()) {
            client = TcpClient.connect(hostPort);
            clients.put(hostPort, client);
        }
        return client;
    }
}
