package kd.bos.metric;

import java.util.concurrent.atomic.LongAdder;

/**
 * 计次型指标
 */
public class Meter {

    private final LongAdder count = new LongAdder();

    public void mark() {
        count.increment();
    }

    public long getCount() {
        return count.sum();
    }
}
