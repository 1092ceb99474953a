/*
 * Evaluates the script expression language: integer arithmetic, comparisons and & / @ logic over
 * literals, named game values and indexed arrays, plus {int ...} and {str ...} holes in text.
 * evalLogic splits at a top-level & or @ and recurses down to evalComparison, which evaluates both
 * sides with evalArith; evalArith splits at a top-level operator and ends in getIntValue, which
 * reads literals, names and array entries. eventFlags, tempValue and scsp are the script state
 * that setValue writes. The two negation flags are static and reset by every trim call, so each
 * evaluator copies its flag before recursing.
 */
package unnamed;

import java.util.Vector;

// Expression evaluator for script conditions, values and text.
// Operands of a task command are packed as 16-bit values:
//   bits 13-15 = operand kind
//   bits 0-12  = index / value
public final class ScriptExpr {

    // Event values, read and written as "event[n]"
    static byte[] eventFlags = new byte[600];
    static int tempValue;                // the "temp" variable
    static byte scsp;                    // "scsp", written only by scripts
    private static boolean bangNegated = false;   // set by parsing an optional '!'
    private static boolean caretNegated = false;  // set by parsing an optional '^'

    // ---- flag / boolean values (used directly by conditions) ---------------

    static boolean evalFlag(String expr) {
        // Only these exact names count after trimming; any other text, including a number, gives
        // false.
        expr = expr.trim();
        if (expr.equals("true")) return true;
        if (expr.equals("false")) return false;
        if (expr.equals("KEY_OK")) return GameCanvas.softKeyHeld;
        if (expr.equals("isWin")) return BattleScreen.victory;
        // first role's level >= 25?
        if (expr.equals("roleLevel")) return DatabaseReaders.heroes[0].level >= 25;
        // game-pass flag
        if (expr.equals("fGamePass")) return DatabaseReaders.battleDone;
        return false;
    }

    // ---- string values -----------------------------------------------------

    static String stringValue(String name) {
        // always yields the error marker
        name.trim();
        return "!!!error string!!!";
    }

    // ---- int values --------------------------------------------------------

    static int getIntValue(String expr) {
        // The untrimmed text is kept only for the error message.
        String raw = expr;
        expr = expr.trim();

        // a plain integer literal?
        try {
            // A literal wins over every name, e.g. " 42 " trims to 42; only a parse failure moves
            // on to the names.
            return Integer.parseInt(expr);
        } catch (NumberFormatException ex) {
            // not a number - fall through to symbolic names
        }

        // An indexed reference is tried before the plain names.
        String[] indexed = splitArrayRef(expr);
        if (indexed != null) return getArrayValue(indexed);
        if (expr.equals("temp")) return tempValue;
        // "choice" is matched in any letter case, every other name exactly.
        if (expr.toLowerCase().equals("choice"))
            return GameCanvas.menuSelection;
        if (expr.equals("battleResult"))
            return BattleScreen.outcome;
        if (expr.equals("money")) return DatabaseReaders.gold;
        if (expr.equals("level")) return DatabaseReaders.heroes[0].level;

        // The Integer.MAX_VALUE result flows on into arithmetic and comparisons as an ordinary
        // number.
        System.out.println("get int value error !!!     " + raw);
        return Integer.MAX_VALUE;
    }

    /**
     * The right side is evaluated as arithmetic before the target is examined; indexed targets go
     * to setArrayValue, "temp" and "scsp" are set, and any other name is ignored. scsp keeps only
     * the low byte, e.g. 300 stores 44.
     */
    static void setValue(String expr, String value) {
        String[] indexed = splitArrayRef(expr);
        int v = evalArith(value);
        if (indexed != null) {
            setArrayValue(indexed, v);
        } else if (expr.equals("temp")) {
            tempValue = evalArith(value);
        } else if (expr.equals("scsp")) {
            scsp = (byte) evalArith(value);
        }
    }

    private static int getArrayValue(String[] indexed) {
        String arrName = indexed[0];
        // The index goes through getIntValue, so it may be a literal, "temp" or another named
        // value; it is not range-checked here.
        int idx = getIntValue(indexed[1]);
        if (arrName.equals("event")) return eventFlags[idx];
        if (arrName.equals("level")) return DatabaseReaders.heroes[idx].level;
        // Gives 1 or 0 from hasSent, so it reads 0 for every point while a dialog is active.
        if (arrName.equals("point")) return PayPoint.hasSent(idx) ? 1 : 0;
        if (arrName.equals("task")) return Inventory.taskStates[idx];
        if (arrName.equals("turn")) return BattleScreen.units[idx].actionCount;
        if (arrName.equals("hp")) return BattleScreen.units[idx].hp;
        if (arrName.equals("Item")) return DatabaseReaders.countConsumables(idx);
        System.out.println("get array value error !!!   " + arrName);
        return Integer.MAX_VALUE;
    }

    /**
     * Only "event" is writable, and the value is cast to byte, so 200 stores -56.
     */
    private static void setArrayValue(String[] indexed, int v) {
        String arrName = indexed[0];
        int idx = getIntValue(indexed[1]);
        if (arrName.equals("event"))
            eventFlags[idx] = (byte) v;
        else
            System.out.println("set array value error !!!    " + arrName);
    }

    // ---- small string helpers ----------------------------------------------

    /** Split text on delim; tokens are trimmed, a '\r' before a delimiter is dropped and empty tokens are skipped. */
    static String[] splitTokens(String text, String delim) {
        Vector tokens = new Vector();
        int start = 0;
        boolean lastToken = false;
        while (!lastToken) {
            int sep = text.indexOf(delim, start);
            if (sep == -1) {
                sep = text.length();
                lastToken = true;
            }
            int end = sep;
            // A '\r' just before the delimiter is dropped, so Windows line endings split cleanly
            // on "\n"; e.g. " 3, 7,,9" on "," gives {"3","7","9"} and an empty text gives a
            // zero-length array.
            if (end > 0 && text.charAt(end - 1) == '\r') end--;
            String token = text.substring(start, end).trim();
            if (!token.equals("")) tokens.addElement(token);
            // Scanning resumes one character past the match, so one-character delimiters are
            // expected.
            start = sep + 1;
        }
        String[] result = new String[tokens.size()];
        tokens.copyInto(result);
        return result;
    }

    /** A decimal number as script trees and comma lists hold it, e.g. "12" or "-1". */
    static int parseInt(String text) {
        // Throws NumberFormatException for anything other than an optionally signed decimal.
        return Integer.parseInt(text);
    }

    /** "arrName[index]" -> {"arrName", "index"} or null if not array-indexed. */
    private static String[] splitArrayRef(String expr) {
        // Splits at the first '[' and the first ']', so "hp[2]" gives {"hp","2"}; text after the
        // ']' is ignored, and a '[' with no ']' throws StringIndexOutOfBoundsException.
        int open = expr.indexOf("[");
        if (open == -1) return null;
        return new String[]{
                expr.substring(0, open),
                expr.substring(open + 1, expr.indexOf("]"))
        };
    }

    // Substitute any {int expr} / {str expr} occurrences into a literal string.
    private static String formatText(String text) {
        // Characters between braces are collected instead of copied; at '}' the hole is split on
        // spaces, "int x" appends getIntValue(x), "str x" appends stringValue(x) and any other
        // kind appends nothing. Example: "Gold {int money}" with 50 gold gives "Gold 50".
        StringBuffer out = new StringBuffer();
        boolean literal = true;            // outside a { ... }
        StringBuffer hole = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '{') {
                literal = false;
            } else if (ch == '}') {
                literal = true;
                String[] parts = splitTokens(hole.toString(), " ");
                if (parts[0].equals("int")) out.append(getIntValue(parts[1]));
                else if (parts[0].equals("str")) out.append(stringValue(parts[1]));
                hole = new StringBuffer();
            } else {
                if (literal) out.append(ch);
                else hole.append(ch);
            }
        }
        return out.toString();
    }

    // ---- logic expressions:  expr & expr @ expr  (parentheses honored) -----

    private static int indexOfLogicOp(String expr) {
        // Returns the first & or @ at depth zero, never position 0; since evalLogic evaluates the
        // rest as one right-hand side, "a&b@c" means a && (b || c), with no precedence between the
        // two operators.
        int depth = 0;
        for (int i = 0; i < expr.length(); i++) {
            char ch = expr.charAt(i);
            if (ch == '(') depth++;
            else if (ch == ')') depth--;
            if (i > 0 && depth == 0 && (ch == '&' || ch == '@')) return i;
        }
        return -1;
    }

    // A comparison between two arithmetic expressions (a op b), or a flag if there is no operator
    private static boolean evalComparison(String expr) {
        // opPos ends on the last of > < = ~, each a single-character operator; '=' tests equality
        // and '~' inequality, e.g. "money>100" compares evalArith("money") with evalArith("100").
        int opPos = -1;
        for (int i = 0; i < expr.length(); i++) {
            char ch = expr.charAt(i);
            if (ch == '>' || ch == '<' || ch == '=' || ch == '~') opPos = i;
        }
        if (opPos == -1) {
            // Without an operator, a '!' anywhere marks negation and the first character is
            // dropped, so "!isWin" gives the opposite of evalFlag("isWin").
            boolean negate = expr.indexOf('!') != -1;
            if (negate) return !evalFlag(expr.substring(1, expr.length()));
            return evalFlag(expr);
        }
        String left = expr.substring(0, opPos);
        String right = expr.substring(opPos + 1, expr.length());
        boolean result = false;
        switch (expr.charAt(opPos)) {
            case '>': result = evalArith(left) > evalArith(right); break;
            case '<': result = evalArith(left) < evalArith(right); break;
            case '=': result = evalArith(left) == evalArith(right); break;
            case '~': result = evalArith(left) != evalArith(right); break;
        }
        return result;
    }

    // Strip surrounding (...) / leading ! groups; sets bangNegated.
    private static String trimParens(String expr, int begin, int end) {
        // Counts leading '!'s, then unwraps a parenthesised group only if it spans to the end:
        // "(a&b)" gives "a&b", "!!(a)" gives "a" with bangNegated false, and "!(a&b)" gives
        // "(a&b)" with bangNegated true. "(a)&(b)" and text without '(' after the bangs come back
        // unchanged with bangNegated false, so "!flag" keeps its '!' for evalComparison.
        String text = expr.substring(begin, end);
        int bangCount = 0;
        int depth = 0;
        bangNegated = false;
        for (int i = 0; i < text.length() && text.charAt(i) == '!' && i == bangCount; i++) bangCount++;
        if (text.charAt(bangCount) == '(') {
            depth++;
            for (int i = bangCount + 1; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch == '(') depth++;
                else if (ch == ')') depth--;
                if (depth == 0 && i < text.length() - 1) return text;
            }
            bangNegated = (bangCount % 2) != 0;
            if (bangNegated) return text.substring(bangCount, text.length());
            return text.substring(bangCount + 1, text.length() - 1);
        }
        return text;
    }

    /**
     * negate copies bangNegated before any nested call resets it. Trace "!(a&b)": trimming gives
     * "(a&b)" with negate set, its & sits at depth 1 so no operator is found, the text still holds
     * logic and differs from the input, so the result is the negation of evalLogic("(a&b)"), which
     * unwraps and splits.
     */
    static boolean evalLogic(String expr) {
        boolean negate = false, left, right, result = false;
        int scanFrom = 0, scanTo = expr.length();
        String work = trimParens(expr, scanFrom, scanTo);
        negate = bangNegated;
        int logicIdx = indexOfLogicOp(work);
        if (logicIdx == -1) {
            // no top-level logic operator
            boolean hasLogic = false;
            for (int i = 0; i < work.length(); i++) {
                char ch = work.charAt(i);
                if (ch == '&' || ch == '@' || ch == '(') {
                    hasLogic = true;
                    break;
                }
            }
            if (hasLogic && !work.equals(expr)) {
                if (negate) result = !evalLogic(work);
                else result = evalLogic(work);
            } else {
                if (negate) result = !evalComparison(work);
                else result = evalComparison(work);
            }
            return result;
        }
        // left & right / left @ right
        left = evalLogic(work.substring(0, logicIdx));
        char op = work.charAt(logicIdx);
        right = evalLogic(work.substring(logicIdx + 1, work.length()));
        switch (op) {
            case '&': result = left && right; break;
            case '@': result = left || right; break;
        }
        return result;
    }

    // ---- arithmetic expressions:  + - * / %  (parentheses honored, '^' negates)

    private static String trimCaretParens(String expr, int begin, int end) {
        // Works like trimParens with '^' as negation, except that any number of carets sets
        // caretNegated with no parity, so "^^5" still negates once; "^5" gives "5" and "^(1+2)"
        // gives "(1+2)", both with the flag set.
        String text = expr.substring(begin, end);
        int caretCount = 0;
        int depth = 0;
        caretNegated = false;
        for (int i = 0; i < text.length() && text.charAt(i) == '^' && i == caretCount; i++) {
            caretCount++;
            caretNegated = true;
        }
        if (text.charAt(caretCount) == '(') {
            depth++;
            for (int i = caretCount + 1; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch == '(') depth++;
                else if (ch == ')') depth--;
                if (depth == 0 && i < text.length() - 1) return text;
            }
            if (caretNegated) return text.substring(caretCount, text.length());
            return text.substring(caretCount + 1, text.length() - 1);
        }
        if (caretNegated) return text.substring(caretCount, text.length());
        return text;
    }

    /**
     * Returns the first top-level operator of the five, so there is no precedence and the right
     * side groups: "10-2-3" is 10-(2-3) = 11 and "2*3+4" is 2*(3+4) = 14. A leading '-' counts as
     * an operator, which is why negation is written with '^'.
     */
    private static int indexOfArithOp(String expr) {
        int depth = 0;
        for (int i = 0; i < expr.length(); i++) {
            char ch = expr.charAt(i);
            if (ch == '(') depth++;
            else if (ch == ')') depth--;
            if (depth == 0 && (ch == '+' || ch == '-' || ch == '*'
                    || ch == '/' || ch == '%')) return i;
        }
        return -1;
    }

    /**
     * neg copies caretNegated before nested calls reset it. With no top-level operator but an
     * operator, caret or '(' left, the text is evaluated again and negated if needed: "^(1+2)"
     * trims to "(1+2)", recurses to 3 and gives -3, while "^5" reads 5 and gives -5.
     */
    private static int evalArith(String expr) {
        int lhs = 0, rhs = 0, result = 0;
        String work;
        boolean neg = false;
        work = trimCaretParens(expr, 0, expr.length());
        neg = caretNegated;
        int op = indexOfArithOp(work);
        if (op == -1) {
            boolean hasArith = false;
            for (int i = 0; i < work.length(); i++) {
                char ch = work.charAt(i);
                if (ch == '+' || ch == '-' || ch == '*'
                        || ch == '/' || ch == '%' || ch == '^'
                        || ch == '(') {
                    hasArith = true;
                    break;
                }
            }
            if (hasArith) {
                if (neg) return -evalArith(work);
                return evalArith(work);
            }
            if (neg) return -getIntValue(work);
            return getIntValue(work);
        }
        lhs = evalArith(work.substring(0, op));
        char operOp = work.charAt(op);
        rhs = evalArith(work.substring(op + 1, work.length()));
        switch (operOp) {
            case '+': result = lhs + rhs; break;
            case '-': result = lhs - rhs; break;
            case '*': result = lhs * rhs; break;
            // Integer division truncates toward zero, so "7/2" is 3; a zero divisor throws
            // ArithmeticException, as does '%'.
            case '/': result = lhs / rhs; break;
            case '%': result = lhs % rhs; break;
        }
        return result;
    }

    // ---- task-command operand helpers --------------------------------------
    // Operand encoding: bits 13-15 = kind, bits 0-12 = index / value.

    private static int opType(short op) {   // operand kind (top 3 bits)
        // Shift then mask keeps the kind in 0..7 even for a negative short; e.g. 0xA005 has kind 5
        // and value 5.
        return (op >> 13) & 0x7;
    }

    private static int operand(short op) {
        return op & 0x1fff;
    }

    // The int value carried by a params[] slot (raw value or a variable name).
    static int getOperandValue(short param, String[] strings, int[] values) {
        // Kind 0 evaluates strings[v] as an int value, kind 4 reads values[v], kinds 5 and 6 give
        // v and -v, so inline literals span -8191..8191, and any other kind gives
        // Integer.MAX_VALUE.
        int t = opType(param);
        int v = operand(param);
        switch (t) {
            case 0: return getIntValue(strings[v]);
            case 4: return values[v];
            case 5: return v;
            case 6: return -v;
            default: return Integer.MAX_VALUE;
        }
    }

    // The boolean carried by a params[] slot (logic expression or constant).
    static boolean evalOperandFlag(short param, String[] strings) {
        // Kind 1 evaluates strings[v] as a logic expression; every kind other than 1 and 7 gives
        // false.
        int t = opType(param);
        int v = operand(param);
        switch (t) {
            case 1: return evalLogic(strings[v]);   // logic expression
            case 7: return v == 0;                  // 0 = true, non-zero = false
            default: return false;
        }
    }

    // The string carried by a params[] slot (or "null" if none).
    static String getOperandString(short param, String[] strings) {
        int v = operand(param);
        // 8191, the all-ones 13-bit value, marks an absent string and becomes the text "null"; any
        // other index has its {int} and {str} holes filled.
        if (v == 8191) return "null";
        return formatText(strings[v]);
    }

    // The short[] array carried by a params[] slot (or null).
    static short[] getOperandArray(short param, short[][] arrays) {
        int v = operand(param);
        // The same all-ones value marks an absent array and yields null.
        if (v == 8191) return null;
        return arrays[v];
    }
}
