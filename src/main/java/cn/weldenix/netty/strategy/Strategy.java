/*
 * Prepares a newly created socket channel, usually by adding handlers to its pipeline.
 */
package cn.weldenix.netty.strategy;

import io.netty.channel.socket.SocketChannel;

public interface Strategy {
    void apply(SocketChannel ch) throws Exception;
}
