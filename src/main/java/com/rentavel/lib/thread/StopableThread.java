/*
 * Thread subclass with a cooperative stop flag that stopThread clears and isRunning reads; run
 * code must poll it itself.
 */
package com.rentavel.lib.thread;

public class StopableThread extends Thread {
    protected boolean threadRunning = true;

    public StopableThread(){
        super();
    }
    public StopableThread(Runnable runnable){
        super(runnable);
    }

    public void stopThread(){
        threadRunning = false;
    }

    public boolean isRunning(){
        return threadRunning;
    }
}
