package com.bravetro.xiialive.callbacks;

public interface Callback {
    /**
     * A callback method called when operation has finished
     */
    public void onDone();
}
