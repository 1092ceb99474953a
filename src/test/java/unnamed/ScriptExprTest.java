/*
 * Exercises the script expression helpers through their static entry points. Conditions and
 * assignments share static state (event flags, the temp value, the gold count), so each test sets
 * what it reads before asserting. Operand words are decoded against caller-supplied string and int
 * tables. The last test drives one command of a loaded script through ScriptPlayer's private
 * execute method by reflection.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The values and conditions every script rests on (J4 triggers, op 100 set, operand tables). */
@RunWith(GameLoader.class)
public class ScriptExprTest {

    @Test
    public void conditionsReadFlagsMoneyAndLogic() {
        // Setting flag 204 and the gold count first makes every condition below depend only on
        // values chosen here.
        ScriptExpr.setValue("event[204]", "1");
        DatabaseReaders.gold = 50;
        assertTrue(ScriptExpr.evalLogic("event[204]=1"));
        assertTrue(ScriptExpr.evalLogic("money>10&event[18]=0"));
        // With money at 50, the left side !(money>10) is false, and event[204]~1 is false because
        // the flag is 1, so the whole condition is false.
        assertFalse(ScriptExpr.evalLogic("!(money>10)@event[204]~1"));
        // money<10 is false but event[204]=1 is true, so the @ combination comes out true.
        assertTrue(ScriptExpr.evalLogic("(money<10)@(event[204]=1)"));
        assertTrue(ScriptExpr.evalLogic("!!(event[204]=1)"));
        assertFalse(ScriptExpr.evalLogic("!true"));
    }

    @Test
    public void setValueEvaluatesArithmetic() {
        ScriptExpr.setValue("temp", "10-(2*3)");
        assertEquals(4, ScriptExpr.tempValue);
        // 7/2 truncates to 3 and the leading ^ negates it, giving -3.
        ScriptExpr.setValue("temp", "^(7/2)");
        assertEquals(-3, ScriptExpr.tempValue);
        // temp is -3 here, so the sum is 197; the assertion expects 197 to wrap to -59 as a signed
        // byte would.
        ScriptExpr.setValue("event[3]", "temp+200");
        assertEquals(-59, ScriptExpr.eventFlags[3]);
    }

    @Test
    public void operandsDecodeByKind() {
        String[] strings = {"temp", "event[9]=0"};
        int[] ints = {7, 9};
        ScriptExpr.tempValue = 12;
        // Operand 0x0000 reads the temp value set just above, 12.
        assertEquals(12, ScriptExpr.getOperandValue((short) 0x0000, strings, ints));
        // The asserted results show the top bits choosing the kind and the low bits an index or a
        // value: 0x8001 reads ints[1], which is 9; 0xA005 gives 5 itself; 0xC00C gives -12.
        assertEquals(9, ScriptExpr.getOperandValue((short) 0x8001, strings, ints));
        assertEquals(5, ScriptExpr.getOperandValue((short) 0xA005, strings, ints));
        assertEquals(-12, ScriptExpr.getOperandValue((short) 0xC00C, strings, ints));
        assertTrue(ScriptExpr.evalOperandFlag((short) 0xE000, strings));
        assertFalse(ScriptExpr.evalOperandFlag((short) 0xE001, strings));
        // Index 1 selects the condition text "event[9]=0", which is evaluated and expected to
        // hold.
        assertTrue(ScriptExpr.evalOperandFlag((short) 0x2001, strings));
        // An index far past the two-entry table is expected to come back as the text "null" rather
        // than throw.
        assertEquals("null", ScriptExpr.getOperandString((short) 0x1FFF, strings));
        // The {int temp} placeholder is replaced by temp's current value, 12.
        assertEquals("t=12", ScriptExpr.getOperandString((short) 0x0000, new String[] {"t={int temp}"}));
        assertNull(ScriptExpr.getOperandArray((short) 0x1FFF, new short[1][]));
    }

    @Test
    public void splitTokensDropsBlanksAndCarriageReturns() {
        // Carriage returns and blank lines are dropped, and " b " comes back trimmed to "b".
        assertArrayEquals(new String[] {"a", "b", "c"}, ScriptExpr.splitTokens("a\r\n\r\n b \nc\r\n", "\n"));
        assertEquals(0, ScriptExpr.splitTokens("", ",").length);
        // A token keeps its sign: "-1" parses back to -1.
        assertEquals(-1, ScriptExpr.parseInt(ScriptExpr.splitTokens("3,-1", ",")[1]));
    }

    @Test
    public void conditionWithAParenthesisedOperandIsCompared() {
        DatabaseReaders.gold = 50;
        // With 50 gold, money is compared against 2*3 = 6, so money>6 is true.
        assertTrue(ScriptExpr.evalLogic("money>(2*3)"));
        assertFalse(ScriptExpr.evalLogic("(money)<(2*3)"));
    }

    @Test
    public void musicOffCommandCompletesAndTheScriptMovesOn() throws Exception {
        ScriptPlayer script = new ScriptPlayer();
        // command 11 (track 0, volume 0, now: inline operands), then command 14
        script.load(new short[][] {{11, (short) 0xA000, (short) 0xA000, (short) 0xE000}, {14}});
        // rootBlock and execute are private, so reflection is the only way this test can reach
        // them.
        Field root = ScriptPlayer.class.getDeclaredField("rootBlock");
        root.setAccessible(true);
        Vector block = (Vector) root.get(script);
        Method execute = ScriptPlayer.class.getDeclaredMethod("execute", short[].class);
        execute.setAccessible(true);
        // Element 3 is expected to be the first command row; after execute its first entry is
        // rewritten from 11 to 2.
        execute.invoke(script, block.elementAt(3));
        assertEquals(2, ((short[]) block.elementAt(3))[0]);
        assertEquals("4", block.elementAt(2)); // the sequential block moved on to command 14
    }
}
