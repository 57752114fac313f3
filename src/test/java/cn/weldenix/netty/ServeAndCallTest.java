/*
 * Exercises ServerSupervise and SimpleRpc end to end on loopback. Each test binds string-codec
 * servers on free ports, calls them, closes them in a finally block, and then checks that a later
 * call fails. The port, URL and config helpers here are also imported by the strategy tests.
 */
package cn.weldenix.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import cn.weldenix.netty.rpc.SimpleRpc;
import cn.weldenix.netty.server.ServerConfig;
import cn.weldenix.netty.server.ServerSupervise;
import cn.weldenix.netty.strategy.LoggingStrategy;
import cn.weldenix.netty.strategy.Strategy;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.timeout.ReadTimeoutHandler;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

class ServeAndCallTest {
    /**
     * The caller's string codec.
     */
    static final Strategy STRINGS = ch -> ch.pipeline().addLast(new StringDecoder(), new StringEncoder());

    @ChannelHandler.Sharable
    public static class Upper extends SimpleChannelInboundHandler<String> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String msg) {
            ctx.writeAndFlush(msg.toUpperCase());
        }
    }

    /**
     * Binds port 0 on loopback so the system picks an unused port, then closes the socket and
     * returns that number for a server to bind.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    static String url(int port) {
        return "tcp://127.0.0.1:" + port;
    }

    static ServerConfig config(int port, ChannelHandler handler) {
        return ServerConfig.builder().port(port).strategy(STRINGS).handler(handler).build();
    }

    @Test
    void servesEachPortOnceUntilClosed() throws Exception {
        int port = freePort();
        int other = freePort();
        ServerConfig upper = config(port, new Upper());
        // The same config object is appended twice and start is still expected to succeed, unlike
        // two distinct configs on one port in the next test; the port-0 config gets a
        // system-chosen port.
        ServerSupervise supervise = new ServerSupervise().append(upper).append(upper)
                .append(ServerConfig.builder().port(other).backlog(16).strategy(STRINGS).handler(Upper.class).build())
                .append(config(0, new Upper()))
                .start();
        try {
            // The call with no time limit; the next two use the URI and host-and-port constructors
            // with setters instead of constructor arguments.
            assertEquals("NO LIMIT", new SimpleRpc(url(port), STRINGS, "no limit").call());
            assertEquals("URI", new SimpleRpc(URI.create(url(other))).setStrategy(new LoggingStrategy(), STRINGS)
                    .setBody("uri").setConnectTimeout(1000).call(3, TimeUnit.SECONDS));
            assertEquals("HOST", new SimpleRpc("127.0.0.1", port).setStrategy(STRINGS).setBody("host")
                    .call(3, TimeUnit.SECONDS));
        } finally {
            supervise.close().sync().shutdown();
        }
        // Once closed, nothing should answer on the port, so a call must fail within one second.
        assertThrows(RuntimeException.class, () -> new SimpleRpc(url(port), STRINGS, "x").call(1, TimeUnit.SECONDS));
        // ReadTimeoutHandler has no no-argument constructor, so building from its class is
        // expected to fail reflectively.
        assertThrows(ReflectiveOperationException.class,
                () -> ServerConfig.builder().handler(ReadTimeoutHandler.class));
    }

    @Test
    void bindsInOrderAndKeepsEarlierPortsWhenABindFails() throws Exception {
        int port = freePort();
        ServerSupervise supervise = new ServerSupervise()
                .append(config(port, new Upper()))
                .append(config(port, new ChannelInboundHandlerAdapter()));
        try {
            // The second config reuses the first one's port, so its bind fails and start throws.
            assertThrows(Exception.class, supervise::start);
            // The first bind stays open after the failed start, so its Upper handler still answers
            // and close is still needed.
            assertEquals("FIRST", new SimpleRpc(url(port), STRINGS, "first").call(3, TimeUnit.SECONDS));
        } finally {
            supervise.close().sync().shutdown();
        }
    }

    @Test
    void callFailsWithoutAReplyInTimeOrWithoutAListener() throws Exception {
        int port = freePort();
        int hangUp = freePort();
        // The plain adapter passes each read on and never writes, so its callers get no reply; the
        // hangUp handler closes the connection on the first read.
        ServerSupervise supervise = new ServerSupervise()
                .append(config(port, new ChannelInboundHandlerAdapter()))
                .append(config(hangUp, new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelRead(ChannelHandlerContext ctx, Object msg) {
                        ctx.close();
                    }
                })).start();
        try {
            // call() has no limit of its own, so the preemptive five-second guard checks that a
            // closed connection ends the call with an error rather than a hang.
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(RuntimeException.class,
                    () -> new SimpleRpc(url(hangUp), STRINGS, "bye").call()));
            RuntimeException e = assertThrows(RuntimeException.class,
                    () -> new SimpleRpc(url(port), STRINGS, "silence").call(300, TimeUnit.MILLISECONDS));
            assertEquals("RPC call failed", e.getMessage());
            // A 300 ms limit with no reply yields the outer message with a timeout cause.
            assertEquals("read response timeout", e.getCause().getMessage());
        } finally {
            supervise.close().sync().shutdown();
        }
        // After close nothing listens, so the connection attempt itself fails, with the same outer
        // message.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new SimpleRpc(url(port), STRINGS, "nobody").call(1, TimeUnit.SECONDS));
        assertEquals("RPC call failed", e.getMessage());
    }
}
