/*
 * Sends one value at a time and waits for the client to confirm it. batchSend pulls a value from
 * the supplier and hands it to the client together with a callback. The callback puts the
 * confirmed value on a queue, and batchSend waits up to two seconds for it. It returns that value,
 * or empty when there was nothing to send or no confirmation arrived in time.
 */
package com.dorsatix.application.delivery;

import com.dorsatix.application.utils.BiConsumer;
import com.dorsatix.application.utils.Consumer;
import com.dorsatix.application.utils.Optional;
import com.dorsatix.application.utils.Supplier;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class BatchDelivery<E, V> {
    private final BlockingQueue<V> transferQueue = new LinkedBlockingDeque<>();
    private final Supplier<Optional<V>> supplier;
    private final BiConsumer<V, Consumer<V>> iotclient;

    public BatchDelivery(Supplier<Optional<V>> supplier, BiConsumer<V, Consumer<V>> consumer) {
        this.supplier = supplier;
        this.iotclient = consumer;
    }

    public Optional<V> batchSend() throws InterruptedException {
        Optional<V> msg = supplier.get();
        V v = msg.orElse(null);
        if (v == null) {
            return Optional.empty();
        }
        // Clearing before sending keeps a late confirmation from an earlier call from being taken
        // as the answer to this one.
        transferQueue.clear(); // a confirmation that came after its wait
        // The client may call the callback on another thread. batchSend returns whatever value the
        // callback passes, not necessarily the one sent.
        iotclient.accept(v, new Consumer<V>() {
            @Override
            public void accept(V v) {
                confirmDelivery(v);
            }
        });

        // Wait for the client to confirm delivery through the callback
        V delivered = await();
        if (delivered == null) {
            // TODO notify errors?
            return Optional.empty();
        }
        return Optional.of(delivered);
    }

    private void confirmDelivery(V v) {
        try {
            // The deque has no set capacity, so offer normally succeeds at once without using its
            // one-second wait.
            transferQueue.offer(v, 1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private V await() throws InterruptedException {
        return transferQueue.poll(2, TimeUnit.SECONDS);
    }

}
