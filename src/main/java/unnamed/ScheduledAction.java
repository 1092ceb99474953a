package unnamed;

import java.util.TimerTask;

/**
 * 延迟动作（用于定时器任务）。
 */
class ScheduledAction extends TimerTask {
    /**
     * The action code picks the branch in run(); codes outside 0 to 14 do nothing except set
     * Unit.dirty.
     */
    private final Unit target;
    private final byte action;

    ScheduledAction(Unit target, byte code) {
        this.target = target;
        this.action = code;
    }

    @Override
    public void run() {
        // Every branch except 2 falls through to set Unit.dirty after the switch.
        switch (this.action) {
            case 0:
                this.target.applyGuard();
                break;
            case 1:
                this.target.checkDodge();
                break;
            case 2:
                this.target.clearDeathMarks();
                // eventFlags[7] is set to 1 further down, so the reset below runs only while that
                // flag is still clear.
                if (ScriptExpr.eventFlags[7] == 1) {
                    break;
                }
                GameCanvas.subState = 0;
                Unit.pendingIndex = -1;
                Unit.busy = false;
                ScriptPlayer.waitTicks = 0;
                this.target.onInit();
                // This reads eventFlags[6] before the line below forces it to 1, so the camera
                // switch depends on the earlier value.
                if (ScriptExpr.eventFlags[6] == 1) {
                    Camera.setMode(4);
                }
                Unit.flagsArray[2] = false;
                ScriptExpr.eventFlags[1] = 1;
                ScriptExpr.eventFlags[2] = 1;
                ScriptExpr.eventFlags[3] = 1;
                ScriptExpr.eventFlags[4] = 1;
                ScriptExpr.eventFlags[5] = 1;
                ScriptExpr.eventFlags[6] = 1;
                ScriptExpr.eventFlags[23] = 1;
                ScriptExpr.eventFlags[7] = 1;
                this.target.needsRefresh = true;
                // Pack 6 is loaded before event 105 and the state change, and pack 9 is loaded
                // after them.
                SpriteRenderer.loadPack(6);
                GameCanvas.instance.handleEvent(105);
                GameCanvas.setState((byte) 2);
                SpriteRenderer.loadPack(9);
                // Returns instead of breaking, so this branch never sets Unit.dirty.
                return;
            case 3:
                this.target.prepareTurn();
                GameCanvas canvas = this.target.state;
                GameCanvas.normalizeKey(Unit.buildCanvasState(this.target));
                break;
            case 4:
                this.target.prepareAttack();
                GameCanvas canvas2 = this.target.state;
                GameCanvas.normalizeKey(Unit.buildCanvasState(this.target));
                break;
            case 5:
                this.target.drawFloatingTexts();
                GameCanvas canvas3 = this.target.state;
                GameCanvas.normalizeKey(Unit.buildCanvasState(this.target));
                break;
            case 6:
                // phaseHint is only set when eventFlags[1] is 1; otherwise it keeps its earlier
                // value.
                if (ScriptExpr.eventFlags[1] == 1) {
                    Unit.phaseHint = 14;
                }
                this.target.resetBattleFlags();
                GameCanvas canvas4 = this.target.state;
                GameCanvas canvas5 = this.target.state;
                GameCanvas.setState((byte) 13);
                break;
            case 7:
                this.target.advanceSpeed();
                GameCanvas canvas6 = this.target.state;
                GameCanvas canvas7 = this.target.state;
                GameCanvas.setState((byte) 13);
                break;
            case 8:
                // The scroll position and camera are reset to the origin before the move starts.
                Unit.scrollPos = 0;
                Camera.moveTo(0, 0);
                this.target.startMove();
                break;
            case 9:
                this.target.finishMove();
                this.target.applySetBonus();
                break;
            case 10:
                GameCanvas canvas8 = this.target.state;
                GameCanvas.normalizeKey(Unit.buildCanvasState(this.target));
                BattleState.phaseIndex = 0;
                this.target.startRetreat();
                break;
            case 11:
                this.target.finishRetreat();
                GameCanvas canvas9 = this.target.state;
                GameCanvas.normalizeKey(Unit.buildCanvasState(this.target));
                break;
            case 12:
                this.target.startPresentation();
                GameCanvas canvas10 = this.target.state;
                GameCanvas.normalizeKey(Unit.buildCanvasState(this.target));
                break;
            case 13:
                this.target.finishPresentation();
                GameCanvas.subState = 0;
                break;
            case 14:
                GameCanvas canvas11 = this.target.state;
                GameCanvas.normalizeKey(Unit.buildCanvasState(this.target));
                break;
        }
        Unit.dirty = true;
    }
}
