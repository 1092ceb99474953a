/*
 * Sets GameCanvas.resetState to 2 when fired; the canvas argument is ignored.
 */
package unnamed;

import java.util.TimerTask;

final class ResetTimerTask extends TimerTask {

	ResetTimerTask(GameCanvas canvas) {
	}

	public final void run() {
		GameCanvas.resetState = 2;
	}
}
