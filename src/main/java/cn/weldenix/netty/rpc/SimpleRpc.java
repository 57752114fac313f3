/*
 * Makes one request-reply exchange over a new TCP connection. Each call builds its own event loop
 * group and connects. The configured Strategy prepares the channel pipeline, and then a handler is
 * appended that writes the body once the channel is active and keeps the first reply. The caller
 * blocks for that reply, closes the channel and shuts the group down. Strategy and body should be
 * set before call, because they are read when the channel is initialised.
 */
package cn.weldenix.netty.rpc;

import cn.weldenix.netty.strategy.CompositeStrategy;
import cn.weldenix.netty.strategy.Strategy;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.URI;
import java.util.concurrent.TimeUnit;

public class SimpleRpc {
    private final String host;
    private final int port;
    private Strategy strategy;
    private String body;

    private Integer connectTimeout;

    /**
     * Host and port come from the parsed URI, so a URL with no explicit port yields port -1.
     */
    public SimpleRpc(String url, Strategy strategy, String body) {
        this(URI.create(url));
        this.strategy = strategy;
        this.body = body;
    }

    public SimpleRpc(URI uri) {
        this(uri.getHost(), uri.getPort());
    }

    public SimpleRpc(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public SimpleRpc setStrategy(Strategy strategy) {
        this.strategy = strategy;
        return this;
    }

    public SimpleRpc setStrategy(Strategy... strategies) {
        this.strategy = new CompositeStrategy(strategies);
        return this;
    }

    public SimpleRpc setBody(String body) {
        this.body = body;
        return this;
    }

    public SimpleRpc setConnectTimeout(int ms) {
        this.connectTimeout = ms;
        return this;
    }

    public String call() {
        // A zero timeout means the call waits with no limit for a reply or for the connection to
        // end.
        return this.call(0, TimeUnit.MILLISECONDS);
    }

    public String call(long timeout, TimeUnit unit) {
        // The group lives for this call only and is released in the finally block, so calls share
        // nothing but the configured fields.
        EventLoopGroup group = new NioEventLoopGroup();
        try {
            SimpleRpcClientHandler handler = new SimpleRpcClientHandler(body);
            Bootstrap bootstrap = new Bootstrap().group(group)
                    .channel(NioSocketChannel.class)
                    .option(ChannelOption.TCP_NODELAY, true);
            // If this is left null, the connect timeout stays at Netty's default.
            if (connectTimeout != null) {
                bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeout);
            }
            // sync blocks until the connect attempt finishes, and a failed connect is rethrown
            // here and wrapped below.
            ChannelFuture f = bootstrap.handler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) throws Exception {
                    // Strategy handlers go in before the reply handler, so inbound data passes
                    // through them first and must reach it as String objects.
                    strategy.apply(ch);
                    ch.pipeline().addLast(handler);
                }
            }).connect(this.host, this.port).sync();
            String result;
            // Zero or less means no time limit: waits for the answer or for the connection to end.
            if (timeout > 0) {
                result = handler.getAnswer(timeout, unit);
            } else {
                result = handler.getAnswer();
            }
            f.channel().close();
            // A null result covers both a timed-out wait and a connection that closed before any
            // reply, and both are reported the same way.
            if (result == null) {
                throw new RuntimeException("read response timeout");
            }
            return result;
        } catch (Exception e) {
            // This also wraps the exception thrown just above, so every failure reaches the caller
            // as RPC call failed, with the real cause attached.
            throw new RuntimeException("RPC call failed", e);
        } finally {
            group.shutdownGracefully();
        }
    }

    private static class SimpleRpcClientHandler extends RpcClientHandler<String, String> {
        SimpleRpcClientHandler(String request) {
            super(request);
        }
    }
}
