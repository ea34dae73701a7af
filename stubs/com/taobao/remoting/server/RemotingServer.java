// Stand-in for an outside library: the server side of the TCP transport.
package com.taobao.remoting.server;

import com.taobao.remoting.Frame;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listens on a port (all interfaces); a daemon thread per connection reads frames and hands each request
 * to the processor on the executor, writing its result back with the request's id and protocol.
 */
public class RemotingServer {

    private static final Log LOG = LogFactory.getLog(RemotingServer.class);

    private final int port;
    private final Executor executor;
    private final RequestProcessor processor;

    public RemotingServer(int port, Executor executor, RequestProcessor processor) {
        this.port = port;
        this.executor = executor;
        this.processor = processor;
    }

    /** Binds the port and returns; connections are accepted on a daemon thread. */
    public void start() throws IOException {
        final ServerSocket server = new ServerSocket(port);
        daemon(() -> accept(server), "remoting-server-" + port);
    }

    private void accept(ServerSocket server) {
        try {
            while (true) {
                final Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                daemon(() -> serve(socket), "remoting-server-" + socket.getRemoteSocketAddress());
            }
        } catch (IOException e) {
            LOG.error("server on port " + port + " stopped accepting", e);
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                final Frame frame = Frame.read(in);
                if (frame.kind != Frame.RESPONSE) {
                    executor.execute(() -> handle(frame, out));
                }
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (Exception e) {
            LOG.info("connection " + socket.getRemoteSocketAddress() + " closed: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private void handle(Frame request, DataOutputStream out) {
        try {
            Object response = processor.process(request.decode());
            if (request.kind == Frame.REQUEST) {
                Frame.encode(request.id, Frame.RESPONSE, request.protocol, response).write(out);
            }
        } catch (Exception e) {
            LOG.error("request " + request.id + " failed", e);
        }
    }

    private static void daemon(Runnable task, String name) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        t.start();
    }
}
