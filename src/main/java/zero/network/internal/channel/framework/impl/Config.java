package zero.network.internal.channel.framework.impl;

/**
 * Settings of a channel framework instance.
 */
public class Config {
    private int poolSize = 1;

    /**
     * Stored as given, with no range check.
     */
    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    public int getPoolSize() {
        return poolSize;
    }
}
