/*
 * Appends a Netty LoggingHandler to the channel pipeline at the chosen level, DEBUG by default, so
 * events passing that point are logged.
 */
package cn.weldenix.netty.strategy;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

public class LoggingStrategy implements Strategy {
    private final LogLevel level;

    public LoggingStrategy() {
        this(LogLevel.DEBUG);
    }

    public LoggingStrategy(LogLevel level) {
        this.level = level;
    }

    @Override
    public void apply(SocketChannel ch) throws Exception {
        ch.pipeline().addLast(new LoggingHandler(level));
    }
}
