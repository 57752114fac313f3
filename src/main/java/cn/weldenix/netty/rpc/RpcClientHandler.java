package cn.weldenix.netty.rpc;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 *
 * @param <T> RPC Request
 * @param <R> RPC Response
 */
@ChannelHandler.Sharable
public class RpcClientHandler<T, R> extends SimpleChannelInboundHandler<R> {
    /**
     * Capacity one: the first reply is kept, and offer drops any later reply until the first is
     * taken. An empty value marks a connection that closed before any reply.
     */
    private final BlockingQueue<Optional<R>> answer = new LinkedBlockingDeque<>(1);
    private final T request;

    RpcClientHandler(T request) {
        this.request = request;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, R msg) throws Exception {
        this.answer.offer(Optional.of(msg));
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        this.answer.offer(Optional.empty());
        super.channelInactive(ctx);
    }

    R getAnswer(long timeout, TimeUnit unit) throws Exception {
        Optional<R> reply = this.answer.poll(timeout, unit);
        return reply == null ? null : reply.orElse(null);
    }

    R getAnswer(long timeout) throws Exception {
        return this.getAnswer(timeout, TimeUnit.SECONDS);
    }

    R getAnswer() throws InterruptedException {
        return this.answer.take().orElse(null);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // The request is written as soon as the connection is up, so callers need no separate send
        // step.
        ctx.writeAndFlush(request);
    }
}
