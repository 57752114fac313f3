/*
 * Checks that strategies add their handlers to a pipeline in the order given, and that a
 * SecureStrategy subclass lets a server and a SimpleRpc caller exchange strings over TLS. The
 * pipeline test needs no network: handlers go onto a fresh, unregistered channel and are read back
 * in order.
 */
package cn.weldenix.netty;

import static cn.weldenix.netty.ServeAndCallTest.STRINGS;
import static cn.weldenix.netty.ServeAndCallTest.freePort;
import static cn.weldenix.netty.ServeAndCallTest.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.weldenix.netty.rpc.SimpleRpc;
import cn.weldenix.netty.server.ServerConfig;
import cn.weldenix.netty.server.ServerSupervise;
import cn.weldenix.netty.strategy.CompositeStrategy;
import cn.weldenix.netty.strategy.LoggingStrategy;
import cn.weldenix.netty.strategy.secure.NonSecureStrategy;
import cn.weldenix.netty.strategy.secure.SecureStrategy;

import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

class StrategyTest {
    /**
     * The caller's subclass: its SslHandler comes from an SslContext, with the strategy's TLS
     * versions enabled.
     */
    static class Tls extends SecureStrategy {
        private final SslContext context;

        Tls(SslContext context) {
            // The reply expected in the TLS test names the negotiated protocol, so it depends on
            // which versions this set allows.
            super(RESTRICTED_TLS);
            this.context = context;
        }

        @Override
        protected SslHandler newSslHandler(ByteBufAllocator alloc) {
            SslHandler handler = this.context.newHandler(alloc);
            // Applied to each new engine, since every channel gets its own handler from the shared
            // context.
            handler.engine().setEnabledProtocols(getTlsVersions());
            return handler;
        }
    }

    @Test
    void strategiesAddTheirHandlersInOrder() throws Exception {
        NioSocketChannel ch = new NioSocketChannel();
        try {
            // Neither an empty composite nor NonSecureStrategy adds any handler.
            new CompositeStrategy().apply(ch);
            new NonSecureStrategy().apply(ch);
            assertTrue(ch.pipeline().toMap().isEmpty());

            // Constructor strategies run first in order, then the appended one; LoggingStrategy
            // with no level is expected to log at DEBUG.
            new CompositeStrategy(new LoggingStrategy(LogLevel.INFO), STRINGS).append(new LoggingStrategy()).apply(ch);
            List<ChannelHandler> handlers = new ArrayList<>(ch.pipeline().toMap().values());
            // Two logging handlers plus the decoder and encoder that STRINGS adds.
            assertEquals(4, handlers.size());
            assertEquals(LogLevel.INFO, ((LoggingHandler) handlers.get(0)).level());
            assertInstanceOf(StringDecoder.class, handlers.get(1));
            assertInstanceOf(StringEncoder.class, handlers.get(2));
            assertEquals(LogLevel.DEBUG, ((LoggingHandler) handlers.get(3)).level());
        } finally {
            // The channel was never registered with an event loop, so its socket is closed
            // directly.
            ch.unsafe().closeForcibly();
        }
    }

    @Test
    void serverAndClientTalkOverTls() throws Exception {
        // Generates a key and certificate in temporary files, which delete removes in the finally
        // block.
        SelfSignedCertificate cert = new SelfSignedCertificate();
        int port = freePort();
        // TLS is listed before STRINGS so the string codec sits after the SslHandler and works on
        // decrypted data.
        ServerSupervise supervise = new ServerSupervise().append(ServerConfig.builder().port(port)
                .strategy(new Tls(SslContextBuilder.forServer(cert.certificate(), cert.privateKey()).build()), STRINGS)
                .handler(new SimpleChannelInboundHandler<String>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, String msg) {
                        // Echoes the message with the protocol of the session this channel's
                        // SslHandler negotiated.
                        ctx.writeAndFlush(msg + " " + ctx.pipeline().get(SslHandler.class).engine().getSession().getProtocol());
                    }
                }).build()).start();
        try {
            // The client trusts only the self-signed certificate the server presents.
            Tls client = new Tls(SslContextBuilder.forClient().trustManager(cert.cert()).build());
            assertEquals("hello TLSv1.2", new SimpleRpc(url(port), new CompositeStrategy(client, STRINGS), "hello")
                    .call(5, TimeUnit.SECONDS));
        } finally {
            supervise.close().sync().shutdown();
            cert.delete();
        }
    }
}
