/*
 * When fired, sets the shared static PayPoint.sendState to 2, whichever owner it was built with.
 */
package unnamed;

import java.util.TimerTask;

/**
 * 将发送状态置为 2 的定时任务。
 */
class ResetTask extends TimerTask {
    private final PayPoint owner;

    ResetTask(PayPoint owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        PayPoint.sendState = 2;
    }
}
