/*
 * Holds the immutable settings for one listening server: the port, the accept backlog, a Strategy
 * for each accepted channel, and a handler. Instances are made only through Builder, since the
 * constructor is private. The builder's setters may be called in any order before build.
 * ServerSupervise reads the port and backlog when binding, and passes the whole config to its
 * channel initialiser.
 */
package cn.weldenix.netty.server;

import cn.weldenix.netty.strategy.CompositeStrategy;
import cn.weldenix.netty.strategy.Strategy;

import io.netty.channel.ChannelHandler;

public final class ServerConfig {
    public static Builder builder() {
        return new Builder();
    }

    private final int port;
    private final int backlog;
    private final Strategy strategy;
    private final ChannelHandler handler;

    private ServerConfig(int port, int backlog, Strategy strategy, ChannelHandler handler) {
        this.port = port;
        this.backlog = backlog;
        this.strategy = strategy;
        this.handler = handler;
    }

    public int getPort() {
        return port;
    }

    public int getBacklog() {
        return backlog;
    }

    public Strategy getStrategy() {
        return strategy;
    }

    public ChannelHandler getHandler() {
        return handler;
    }

    @Override
    public String toString() {
        return "ServerConfig{" +
                "port=" + port +
                ", backlog=" + backlog +
                ", strategy=" + strategy +
                ", handler=" + handler.getClass().getSimpleName() +
                '}';
    }

    public static class Builder {
        private static final int DEFAULT_BACKLOG = 8;

        /**
         * An unset port stays 0, and the operating system treats that as a request to pick any
         * free port at bind time.
         */
        private int port;
        private int backlog = DEFAULT_BACKLOG;
        private Strategy strategy;
        private ChannelHandler handler;

        private Builder() {
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder backlog(int backlog) {
            this.backlog = backlog;
            return this;
        }

        public Builder strategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        /**
         * Several strategies are wrapped in a CompositeStrategy, which applies them in argument
         * order.
         */
        public Builder strategy(Strategy... strategies) {
            this.strategy = new CompositeStrategy(strategies);
            return this;
        }

        /**
         * Creates one instance through the no-argument constructor, and any reflective failure is
         * passed on to the caller.
         */
        public Builder handler(Class<? extends ChannelHandler> handler) throws ReflectiveOperationException {
            this.handler = handler.newInstance();
            return this;
        }

        public Builder handler(ChannelHandler handler) {
            this.handler = handler;
            return this;
        }

        /**
         * No field is checked here, so a strategy or handler that was never set stays null in the
         * built config.
         */
        public ServerConfig build() {
            return new ServerConfig(port, backlog, strategy, handler);
        }
    }
}
