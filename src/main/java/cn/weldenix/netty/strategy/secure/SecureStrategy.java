package cn.weldenix.netty.strategy.secure;

import cn.weldenix.netty.strategy.Strategy;

import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslHandler;

/**
 * Base for TLS strategies: apply appends the SslHandler that a subclass builds with the channel's
 * allocator. The chosen protocol names are kept for subclasses through getTlsVersions.
 */
public abstract class SecureStrategy implements Strategy, TlsVersions {
    private final String[] tlsVersions;

    public SecureStrategy(String... tlsVersions) {
        this.tlsVersions = tlsVersions;
    }

    public String[] getTlsVersions() {
        return tlsVersions;
    }

    @Override
    public final void apply(SocketChannel ch) {
        ch.pipeline().addLast(newSslHandler(ch.alloc()));
    }

    protected abstract SslHandler newSslHandler(ByteBufAllocator alloc);
}
