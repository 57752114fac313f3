/*
 * Applies a list of strategies to one channel in the order they were given or appended, so the
 * handlers they add land in the pipeline in that order. An empty composite leaves the channel
 * unchanged.
 */
package cn.weldenix.netty.strategy;

import io.netty.channel.socket.SocketChannel;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CompositeStrategy implements Strategy {
    private final List<Strategy> strategies = new LinkedList<>();

    public CompositeStrategy() {
    }

    public CompositeStrategy(Strategy... strategies) {
        this.strategies.addAll(Arrays.asList(strategies));
    }

    public CompositeStrategy append(Strategy strategy) {
        this.strategies.add(strategy);
        return this;
    }

    @Override
    public void apply(SocketChannel ch) throws Exception {
        for (Strategy strategy : this.strategies) {
            // If one strategy throws, the ones after it are not applied.
            strategy.apply(ch);
        }
    }
}
