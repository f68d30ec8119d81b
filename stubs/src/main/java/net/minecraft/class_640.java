// Stand-in for Minecraft 1.21's PlayerListEntry (class_640).
package net.minecraft;

public class class_640 {
    private volatile int latency;

    public int method_2959() {
        return this.latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }
}
