/*
 * Runs several servers on a shared boss group and a shared worker group. Configs are gathered with
 * append, and start binds each one in turn and records its server channel. After that, sync blocks
 * until every recorded channel has closed, and close asks them all to close. shutdown releases
 * both event loop groups.
 */
package cn.weldenix.netty.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.NettyRuntime;
import io.netty.util.internal.ConcurrentSet;
import io.netty.util.internal.SystemPropertyUtil;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ServerSupervise {
    private static final InternalLogger logger = InternalLoggerFactory.getInstance(ServerSupervise.class);
    /**
     * The worker thread count is read from the io.netty.eventLoopThreads system property, defaults
     * to the number of available processors, and is never below 1.
     */
    private static final int DEFAULT_EVENT_LOOP_THREADS = Math.max(1,
            SystemPropertyUtil.getInt("io.netty.eventLoopThreads", NettyRuntime.availableProcessors()));

    static {
        if (logger.isDebugEnabled()) {
            logger.debug("-Dio.netty.eventLoopThreads: {}", DEFAULT_EVENT_LOOP_THREADS);
        }
    }

    private final EventLoopGroup bossGroup;
    private final EventLoopGroup workerGroup;
    /**
     * Keeps append order for binding, and because ServerConfig does not override equals, appending
     * the same instance twice adds it only once.
     */
    private final Set<ServerConfig> configSet = new LinkedHashSet<>();
    private final Collection<Channel> channels = new ConcurrentSet<>();

    public ServerSupervise() {
        this(new NioEventLoopGroup(1));
    }

    public ServerSupervise(EventLoopGroup bossGroup) {
        this(bossGroup, new NioEventLoopGroup(DEFAULT_EVENT_LOOP_THREADS));
    }

    public ServerSupervise(EventLoopGroup bossGroup, EventLoopGroup workerGroup) {
        this.bossGroup = bossGroup;
        this.workerGroup = workerGroup;
    }

    public ServerSupervise append(ServerConfig config) {
        configSet.add(config);
        return this;
    }

    public ServerSupervise start() {
        // Forgets any channels left from an earlier start before binding again.
        channels.clear();
        for (ServerConfig config : configSet) {
            logger.trace("{}", config);
            // Each bind blocks and throws if its port cannot be bound, and servers bound earlier
            // in the loop then stay open.
            ChannelFuture future = new ServerBootstrap().group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .option(ChannelOption.SO_BACKLOG, config.getBacklog())
                    .childHandler(new ServerInitializer(config))
                    .bind(config.getPort()).syncUninterruptibly();
            logger.info("server on port {}", config.getPort());
            channels.add(future.channel());
        }
        return this;
    }

    /**
     * Only starts closing the channels without waiting, so call sync to wait for them to finish.
     */
    public ServerSupervise close() {
        for (Channel ch : channels) {
            ch.close();
        }
        return this;
    }

    /**
     * Waits for each channel in turn, so it returns only after all have closed, then empties the
     * list.
     */
    public ServerSupervise sync() {
        for (Channel ch : channels) {
            ch.closeFuture().syncUninterruptibly();
        }
        channels.clear();
        return this;
    }

    public void shutdown() {
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }
}
