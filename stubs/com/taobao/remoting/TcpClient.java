// Stand-in for an outside library: the client side of one TCP transport connection.
package com.taobao.remoting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One socket to a server: a daemon reader thread matches responses to pending calls by id,
 * a shared daemon timer ends calls after the control's timeout, and a lost connection fails every pending call.
 */
final class TcpClient implements Client {

    private static final Log LOG = LogFactory.getLog(TcpClient.class);
    private static final byte DEFAULT_PROTOCOL = 1;
    private static final long DEFAULT_TIMEOUT = 3000;
    private static final AtomicLong IDS = new AtomicLong();
    private static final ScheduledThreadPoolExecutor TIMER = createTimer();

    private final String address;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final ConcurrentHashMap<Long, Call> pending = new ConcurrentHashMap<Long, Call>();
    private volatile boolean closed;

    private TcpClient(String address, Socket socket) throws IOException {
        this.address = address;
        this.socket = socket;
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /** Connects to "host:port" and starts the reader thread. */
    static TcpClient connect(String hostPort) throws RemotingException {
        int colon = hostPort == null ? -1 : hostPort.lastIndexOf(':');
        if (colon < 0) {
            throw new RemotingException("bad address, expected host:port: " + hostPort);
        }
        Socket socket = new Socket();
        try {
            int port = Integer.parseInt(hostPort.substring(colon + 1));
            socket.connect(new InetSocketAddress(hostPort.substring(0, colon), port), (int) DEFAULT_TIMEOUT);
            socket.setTcpNoDelay(true);
            final TcpClient client = new TcpClient(hostPort, socket);
            Thread reader = new Thread(client::readLoop, "remoting-client-" + hostPort);
            reader.setDaemon(true);
            reader.start();
            return client;
        } catch (IOException | RuntimeException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // nothing to release
            }
            throw new RemotingException("cannot connect to " + hostPort + ": " + e, e);
        }
    }

    boolean isClosed() {
        return closed;
    }

    @Override
    public void oneway(Object request) {
        Frame frame;
        try {
            frame = Frame.encode(IDS.incrementAndGet(), Frame.ONEWAY, DEFAULT_PROTOCOL, request);
        } catch (IOException e) {
            throw new IllegalStateException("cannot serialize oneway request: " + e, e);
        }
        try {
            frame.write(out);
        } catch (IOException e) {
            close();
            throw new IllegalStateException("oneway to " + address + " failed: " + e, e);
        }
    }

    @Override
    public ResponseFuture invokeWithFuture(Object request, RequestControl control) {
        Call call = new Call(null);
        send(call, request, control);
        return call;
    }

    @Override
    public void invokeWithCallback(Object request, ResponseCallback callback, RequestControl control) {
        send(new Call(callback), request, control);
    }

    private void send(Call call, Object request, RequestControl control) {
        final long id = IDS.incrementAndGet();
        Frame frame;
        try {
            frame = Frame.encode(id, Frame.REQUEST, protocol(control), request);
        } catch (Exception e) {
            call.finish(null, ResponseCallback.ERROR_WRITE_FAILED, "cannot serialize request: " + e);
            return;
        }
        pending.put(id, call);
        final long timeout = timeout(control);
        call.timer = TIMER.schedule(() -> complete(id, null, ResponseCallback.ERROR_TIMEOUT,
                "no response from " + address + " within " + timeout + " ms"), timeout, TimeUnit.MILLISECONDS);
        if (closed) {
            complete(id, null, ResponseCallback.ERROR_CONNECTION_LOST, "connection to " + address + " closed");
            return;
        }
        try {
            frame.write(out);
        } catch (IOException e) {
            complete(id, null, ResponseCallback.ERROR_WRITE_FAILED, "cannot write request to " + address + ": " + e);
            close();
        }
    }

    /** Ends the pending call with this id, if it is still pending. */
    private void complete(long id, Object response, int errorType, String error) {
        Call call = pending.remove(id);
        if (call != null) {
            call.finish(response, errorType, error);
        }
    }

    private void readLoop() {
        try {
            while (true) {
                Frame frame = Frame.read(in);
                Call call = frame.kind == Frame.RESPONSE ? pending.remove(frame.id) : null;
                if (call == null) {
                    continue;
                }
                Object response;
                try {
                    response = frame.decode();
                } catch (Exception e) {
                    call.finish(null, ResponseCallback.ERROR_BAD_RESPONSE, "cannot deserialize response: " + e);
                    continue;
                }
                call.finish(response, 0, null);
            }
        } catch (Exception e) {
            if (!closed) {
                LOG.info("connection to " + address + " lost: " + e);
            }
        } finally {
            close();
        }
    }

    /** Closes the socket and fails every pending call. */
    private void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
        for (Long id : pending.keySet()) {
            complete(id, null, ResponseCallback.ERROR_CONNECTION_LOST, "connection to " + address + " lost");
        }
    }

    private static byte protocol(RequestControl control) {
        try {
            return control == null ? DEFAULT_PROTOCOL : control.getProtocol();
        } catch (UnsupportedOperationException e) {
            return DEFAULT_PROTOCOL;
        }
    }

    private static long timeout(RequestControl control) {
        try {
            return control == null ? DEFAULT_TIMEOUT : control.getTimeout();
        } catch (UnsupportedOperationException e) {
            return DEFAULT_TIMEOUT;
        }
    }

    private static ScheduledThreadPoolExecutor createTimer() {
        ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "remoting-timeout");
            t.setDaemon(true);
            return t;
        });
        timer.setRemoveOnCancelPolicy(true);
        return timer;
    }

    /**
     * A pending call: a future, or the carrier of a callback. finish runs once (the caller removed it from pending).
     * After a timeout a future gives ASYN_NOT_DONE.
     */
    private static final class Call implements ResponseFuture {

        private final ResponseCallback callback;
        private volatile ScheduledFuture<?> timer;
        private boolean done;
        private Object response;
        private int errorType;
        private String error;

        Call(ResponseCallback callback) {
            this.callback = callback;
        }

        /** Records the outcome (error null on success) or runs the callback on its executor. */
        void finish(final Object resp, final int type, final String msg) {
            ScheduledFuture<?> t = timer;
            if (t != null) {
                t.cancel(false);
            }
            if (callback == null) {
                synchronized (this) {
                    done = true;
                    response = resp;
                    errorType = type;
                    error = msg;
                    notifyAll();
                }
                return;
            }
            Runnable task = () -> {
                if (msg == null) {
                    callback.handleResponse(resp);
                } else {
                    callback.onRemotingException(type, msg);
                }
            };
            try {
                Executor executor = callback.getExecutor();
                if (executor == null) {
                    task.run();
                } else {
                    executor.execute(task);
                }
            } catch (RuntimeException e) {
                LOG.error("response callback failed", e);
            }
        }

        @Override
        public synchronized Object get(long timeoutMs) throws RemotingException, InterruptedException {
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
            long left = timeoutMs;
            while (!done && left > 0) {
                wait(left);
                left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            }
            if (!done || errorType == ResponseCallback.ERROR_TIMEOUT) {
                return ASYN_NOT_DONE;
            }
            if (error != null) {
                throw new RemotingException(error);
            }
            return response;
        }
    }
}
