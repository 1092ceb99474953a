/*
 * Runs one deferred game step when a java.util.Timer fires it, picked by the byte code passed in
 * with the owning GameWorld at construction. Most codes call a GameWorld method and then switch
 * GameCanvas2's screen, often to the owner's current mode. Afterwards GameWorld.menuOpen is set
 * true.
 */
package unnamed;

import java.util.TimerTask;

final class ActionTimerTask extends TimerTask {
	
	private final GameWorld owner;
	private final byte actionType;
	
	ActionTimerTask(GameWorld owner, byte actionType) {
		this.owner = owner;
		this.actionType = actionType;
	}

	public final void run() {
		switch (actionType) {
		case 0:
			owner.loadStage1();
			break;
		case 1:
			owner.loadStage2();
			break;
		case 2:
			owner.loadStage3();
			// This setup runs only while flag 7 is unset, and it sets flag 7 to 1 itself, so later
			// runs of code 2 skip it unless something clears the flag; its early return also skips
			// the menuOpen assignment.
			if (Flags.values[7] != 1) {
				GameCanvas2.subState = 0;
				GameWorld.scrollVelocity = -1;
				GameWorld.dialogActive = false;
				ScriptRunner.waitTicks = 0;
				GameWorld.resetWorld();
				if (Flags.values[6] == 1) {
					Camera.focus(4);
				}
				GameWorld.monitorStates[2] = false;

				Flags.values[1] = 1;
				Flags.values[2] = 1;
				Flags.values[3] = 1;
				Flags.values[4] = 1;
				Flags.values[5] = 1;
				Flags.values[6] = 1;
				Flags.values[23] = 1;
				Flags.values[7] = 1;

				SpriteRenderer.loadGroup(6);
				GameCanvas2.setSlideTiming(105);
				SpriteRenderer.loadGroup(9);
				GameCanvas2.changeScreen((byte) 2);
				return;
			}
			break;
		case 3:
			GameWorld.pauseScreen();
			// getMode is read after pauseScreen returns, so the switch uses the mode as that call
			// left it.
			GameCanvas2.changeScreen((byte) owner.getMode());
			break;
		case 4:
			GameWorld.resumeScreen();
			GameCanvas2.changeScreen((byte) owner.getMode());
			break;
		case 5:
			owner.showLoadScreen();
			GameCanvas2.changeScreen((byte) owner.getMode());
			break;
		case 6:
			if (Flags.values[1] == 1)
			{
				GameWorld.sceneId = 14;
			}

			owner.returnToMenu();
			GameCanvas2.changeScreen((byte) 13);
			break;
		case 7:
			owner.restartGame();
			GameCanvas2.changeScreen((byte) 13);
			break;
		case 8:
			owner.restartAfterDeath();
			GameWorld.effectTimer = 0;
			Camera.focus(0, 0);
			break;
		case 9:
			owner.playSound();
			GameWorld.clearScene();
			break;
		case 10:
			GameWorld.leaveScene();
			Effects.currentEffect = 0;
			GameCanvas2.changeScreen((byte) owner.getMode());
			break;
		case 11:
			GameWorld.refreshScene();
			GameCanvas2.changeScreen((byte) owner.getMode());
			break;
		case 12:
			owner.exitToMenu();
			GameCanvas2.changeScreen((byte) owner.getMode());
			break;
		case 13:
			GameWorld.applyScriptEffects();
			GameCanvas2.subState = 0;
			break;
		case 14:
			GameCanvas2.changeScreen((byte) owner.getMode());
			break;
		}

		// Reached by every code except the setup branch of 2, including codes outside 0 to 14,
		// which do nothing else.
		GameWorld.menuOpen = true;
	}
}
