package cn.weldenix.netty.rpc;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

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
     * taken.
     */
    private final BlockingQueue<R> answer = new LinkedBlockingDeque<>(1);
    private final T request;

    RpcClientHandler(T request) {
        this.request = request;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, R msg) throws Exception {
        this.answer.offer(msg);
    }

    R getAnswer(long timeout, TimeUnit unit) throws Exception {
        return this.answer.poll(timeout, unit);
    }

    R getAnswer(long timeout) throws Exception {
        return this.answer.poll(timeout, TimeUnit.SECONDS);
    }

    R getAnswer() throws InterruptedException {
        return this.answer.take();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // The request is written as soon as the connection is up, so callers need no separate send
        // step.
        ctx.writeAndFlush(request);
    }
}
