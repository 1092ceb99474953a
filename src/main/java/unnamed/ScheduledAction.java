/*
 * Performs one deferred transition on a DatabaseReaders instance when its timer fires, picked by
 * the action code fixed at construction. Most codes call a handler on the target and then move
 * GameCanvas either to the state given by DatabaseReaders.kindOfScene or to state 13, while code 2
 * runs a one-time reset of dialog, event flags, sprite packs and canvas state.
 */
package unnamed;

import java.util.TimerTask;

/**
 * 延迟动作（用于定时器任务）。
 */
class ScheduledAction extends TimerTask {
    /**
     * The action code picks the branch in run(); codes outside 0 to 14 do nothing except set
     * DatabaseReaders.timerBusy.
     */
    private final DatabaseReaders target;
    private final byte action;

    ScheduledAction(DatabaseReaders target, byte code) {
        this.target = target;
        this.action = code;
    }

    @Override
    public void run() {
        // Every branch except 2 falls through to set DatabaseReaders.timerBusy after the switch.
        switch (this.action) {
            case 0:
                this.target.onMenuOpen();
                break;
            case 1:
                this.target.onMenuSelect();
                break;
            case 2:
                this.target.onMenuClose();
                // When flag 7 is already 1, this branch only calls onMenuClose and breaks, so
                // timerBusy is set. The full reset below runs once, since it sets flag 7 to 1
                // itself.
                if (ScriptExpr.eventFlags[7] == 1) {
                    break;
                }
                // Zeroing ScriptPlayer.timer lets SceneLoader.tick and updateObjects act on their
                // next call instead of counting down.
                GameCanvas.dialogMode = 0;
                DatabaseReaders.swingDir = -1;
                DatabaseReaders.dialogActive = false;
                ScriptPlayer.timer = 0;
                this.target.onTimerTick();
                // Camera state 4 depends on flag 6 as it was before the assignments below force it
                // to 1.
                if (ScriptExpr.eventFlags[6] == 1) {
                    Camera.setState((byte) 4);
                }
                DatabaseReaders.effectFlags[2] = false;
                ScriptExpr.eventFlags[1] = 1;
                ScriptExpr.eventFlags[2] = 1;
                ScriptExpr.eventFlags[3] = 1;
                ScriptExpr.eventFlags[4] = 1;
                ScriptExpr.eventFlags[5] = 1;
                ScriptExpr.eventFlags[6] = 1;
                ScriptExpr.eventFlags[23] = 1;
                ScriptExpr.eventFlags[7] = 1;
                this.target.npcRetired = true;
                SpriteRenderer.loadPack(6);
                GameCanvas.setStartTick(105);
                GameCanvas.setState((byte) 2);
                SpriteRenderer.loadPack(9);
                // Returns instead of breaking, so this branch never sets DatabaseReaders.timerBusy.
                return;
            case 3:
                this.target.onPause();
                GameCanvas canvas = this.target.messenger;
                // The handler runs before setState, so kindOfScene sees whatever the handler
                // changed.
                GameCanvas.setState(DatabaseReaders.kindOfScene(this.target));
                break;
            case 4:
                this.target.onResume();
                GameCanvas canvas2 = this.target.messenger;
                GameCanvas.setState(DatabaseReaders.kindOfScene(this.target));
                break;
            case 5:
                this.target.onExitLevel();
                GameCanvas canvas3 = this.target.messenger;
                GameCanvas.setState(DatabaseReaders.kindOfScene(this.target));
                break;
            case 6:
                // levelId is only set when eventFlags[1] is 1; otherwise it keeps its earlier
                // value.
                if (ScriptExpr.eventFlags[1] == 1) {
                    DatabaseReaders.levelId = 14;
                }
                this.target.onStartLevel();
                GameCanvas canvas4 = this.target.messenger;
                GameCanvas canvas5 = this.target.messenger;
                // Codes 6 and 7 always go to state 13 rather than asking kindOfScene.
                GameCanvas.setState((byte) 13);
                break;
            case 7:
                this.target.onResetLevel();
                GameCanvas canvas6 = this.target.messenger;
                GameCanvas canvas7 = this.target.messenger;
                GameCanvas.setState((byte) 13);
                break;
            case 8:
                // The flash counter and camera offset are reset before onRestartKey runs.
                DatabaseReaders.flashCount = 0;
                Camera.setViewOffset(0, 0);
                this.target.onRestartKey();
                break;
            case 9:
                this.target.resumeFromBattle();
                this.target.onMenuEnter();
                break;
            case 10:
                GameCanvas canvas8 = this.target.messenger;
                GameCanvas.setState(DatabaseReaders.kindOfScene(this.target));
                // Code 10 switches state and resets the battle menu cursor before its handler, the
                // reverse of the other state-changing codes.
                BattleState.menuIndex = 0;
                this.target.onBack();
                break;
            case 11:
                this.target.refreshParty();
                GameCanvas canvas9 = this.target.messenger;
                GameCanvas.setState(DatabaseReaders.kindOfScene(this.target));
                break;
            case 12:
                this.target.onGameOver();
                GameCanvas canvas10 = this.target.messenger;
                GameCanvas.setState(DatabaseReaders.kindOfScene(this.target));
                break;
            case 13:
                // Code 13 leaves the canvas state alone; clearing dialogMode lets
                // SceneLoader.updateObjects run again.
                DatabaseReaders.updateFlashFx();
                GameCanvas.dialogMode = 0;
                break;
            case 14:
                GameCanvas canvas11 = this.target.messenger;
                GameCanvas.setState(DatabaseReaders.kindOfScene(this.target));
                break;
        }
        DatabaseReaders.timerBusy = true;
    }
}
