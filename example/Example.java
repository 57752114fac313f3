/*
 * Starts a server on port 8765 whose handler echoes each string upper-cased. It sends each
 * command-line argument to that server as its own call with a three-second limit and prints each
 * reply. The server is shut down even if a call throws.
 */
import cn.weldenix.netty.rpc.SimpleRpc;
import cn.weldenix.netty.server.ServerConfig;
import cn.weldenix.netty.server.ServerSupervise;
import cn.weldenix.netty.strategy.Strategy;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.util.concurrent.TimeUnit;

/**
 * Serves one port whose handler answers each message upper-cased, then calls it once for each
 * word given.
 */
public class Example {
    /**
     * One instance serves every connection.
     */
    @ChannelHandler.Sharable
    static class Upper extends SimpleChannelInboundHandler<String> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String msg) {
            ctx.writeAndFlush(msg.toUpperCase());
        }
    }

    public static void main(String[] args) {
        // Used by both server and caller; the lambda creates fresh codecs for each channel, so no
        // codec instance is shared between connections.
        Strategy strings = ch -> ch.pipeline().addLast(new StringDecoder(), new StringEncoder());
        ServerSupervise supervise = new ServerSupervise()
                .append(ServerConfig.builder().port(8765).strategy(strings).handler(new Upper()).build())
                .start();
        try {
            for (String word : args) {
                System.out.println(new SimpleRpc("tcp://127.0.0.1:8765", strings, word).call(3, TimeUnit.SECONDS));
            }
        } finally {
            // Runs in finally so a failed call still stops the server.
            supervise.close().sync().shutdown();
        }
    }
}
