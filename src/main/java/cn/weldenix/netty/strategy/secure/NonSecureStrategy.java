/*
 * Leaves the channel unchanged, for connections that need no TLS layer.
 */
package cn.weldenix.netty.strategy.secure;

import cn.weldenix.netty.strategy.Strategy;

import io.netty.channel.socket.SocketChannel;

public class NonSecureStrategy implements Strategy {
    @Override
    public void apply(SocketChannel ch) {
        // do nothing
    }
}
