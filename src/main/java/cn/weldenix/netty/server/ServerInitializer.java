package cn.weldenix.netty.server;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

/**
 * Sets up each accepted channel: the config's strategy first, then its one handler last.
 */
class ServerInitializer extends ChannelInitializer<SocketChannel> {
    private final ServerConfig config;

    ServerInitializer(ServerConfig config) {
        this.config = config;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        this.config.getStrategy().apply(ch);
        ch.pipeline().addLast(this.config.getHandler());
    }
}
