/*
 * Stand-in for the bus platform's expression (layout conditions and array sizes). The
 * platform's syntax is unknown; this small one is defined here:
 *   expr   := and ( "||" and )*
 *   and    := not ( "&&" not )*
 *   not    := "!" not | cmp
 *   cmp    := term ( ("=="|"!="|">="|"<="|">"|"<") term )?
 *   term   := integer | decimal | 'text' | "text" | true | false | null | name(.name)* | "(" expr ")"
 * A name is looked up in the ExprData. eval returns a constant Exp (getType/intValue/boolValue).
 */
package com.dc.expr;

import java.math.BigDecimal;

public class Exp {
    private final String text;
    private final ExpType type;
    private final Object value;

    /** Parses an expression text. */
    public Exp(String text) {
        this.text = text;
        this.type = null;
        this.value = null;
        new Parser(text, null).parseAll(); // syntax check up front
    }

    private Exp(ExpType type, Object value) {
        this.text = null;
        this.type = type;
        this.value = value;
    }

    static Exp constant(Object v) {
        if (v == null) return new Exp(ExpType.NULL_TYPE, null);
        if (v instanceof Boolean) return new Exp(ExpType.BOOL_TYPE, v);
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return new Exp(ExpType.INT_TYPE, Long.valueOf(((Number) v).longValue()));
        }
        if (v instanceof Number) return new Exp(ExpType.DOUBLE_TYPE, new BigDecimal(v.toString()));
        if (v instanceof byte[]) return new Exp(ExpType.STRING_TYPE, new String((byte[]) v));
        return new Exp(ExpType.STRING_TYPE, v.toString());
    }

    /** Evaluates against the data; a constant evaluates to itself. */
    public Exp eval(ExprData data) {
        if (text == null) return this;
        return constant(new Parser(text, data).parseAll());
    }

    public ExpType getType() {
        return type == null ? ExpType.STRING_TYPE : type;
    }

    public int intValue() {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof Boolean) return ((Boolean) value).booleanValue() ? 1 : 0;
        if (value == null) return 0;
        return new BigDecimal(value.toString().trim()).intValue();
    }

    public boolean boolValue() {
        if (value instanceof Boolean) return ((Boolean) value).booleanValue();
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        if (value == null) return false;
        String s = value.toString().trim();
        return s.length() > 0 && !"false".equalsIgnoreCase(s) && !"0".equals(s);
    }

    public String toString() {
        return text != null ? text : String.valueOf(value);
    }

    private static final class Parser {
        private final String s;
        private final ExprData data;
        private int p;

        Parser(String s, ExprData data) {
            this.s = s == null ? "" : s;
            this.data = data;
        }

        Object parseAll() {
            Object v = or();
            skip();
            if (p < s.length()) throw new IllegalArgumentException("unexpected text at " + p + " in: " + s);
            return v;
        }

        private void skip() {
            while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
        }

        private boolean eat(String tok) {
            skip();
            if (s.startsWith(tok, p)) {
                p += tok.length();
                return true;
            }
            return false;
        }

        private Object or() {
            Object v = and();
            while (eat("||")) {
                Object r = and();
                v = Boolean.valueOf(truth(v) || truth(r));
            }
            return v;
        }

        private Object and() {
            Object v = not();
            while (eat("&&")) {
                Object r = not();
                v = Boolean.valueOf(truth(v) && truth(r));
            }
            return v;
        }

        private Object not() {
            skip();
            if (p < s.length() && s.charAt(p) == '!' && !s.startsWith("!=", p)) {
                p++;
                return Boolean.valueOf(!truth(not()));
            }
            return cmp();
        }

        private Object cmp() {
            Object l = term();
            String[] ops = {"==", "!=", ">=", "<=", ">", "<"};
            for (String op : ops) {
                if (eat(op)) return Boolean.valueOf(compare(l, term(), op));
            }
            return l;
        }

        private Object term() {
            skip();
            if (p >= s.length()) throw new IllegalArgumentException("expression ends early: " + s);
            char c = s.charAt(p);
            if (c == '(') {
                p++;
                Object v = or();
                if (!eat(")")) throw new IllegalArgumentException("missing ) in: " + s);
                return v;
            }
            if (c == '\'' || c == '"') {
                int end = s.indexOf(c, p + 1);
                if (end < 0) throw new IllegalArgumentException("unclosed text in: " + s);
                String v = s.substring(p + 1, end);
                p = end + 1;
                return v;
            }
            int start = p;
            if (Character.isDigit(c) || c == '-' || c == '+') {
                p++;
                while (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p) == '.')) p++;
                String num = s.substring(start, p);
                return num.indexOf('.') >= 0 ? (Object) new BigDecimal(num) : (Object) Long.valueOf(num);
            }
            while (p < s.length() && (Character.isLetterOrDigit(s.charAt(p)) || s.charAt(p) == '_' || s.charAt(p) == '.')) p++;
            if (start == p) throw new IllegalArgumentException("unexpected '" + c + "' in: " + s);
            String name = s.substring(start, p);
            if (name.equals("true")) return Boolean.TRUE;
            if (name.equals("false")) return Boolean.FALSE;
            if (name.equals("null")) return null;
            return data == null ? null : data.getValue(name);
        }

        private static boolean truth(Object v) {
            return constant(v).boolValue();
        }

        private static boolean compare(Object l, Object r, String op) {
            int c;
            if (l == null || r == null) {
                c = (l == null && r == null) ? 0 : 1;
                if (!op.equals("==") && !op.equals("!=")) return false;
            } else {
                BigDecimal a = num(l), b = num(r);
                c = (a != null && b != null) ? a.compareTo(b) : str(l).compareTo(str(r));
            }
            if (op.equals("==")) return c == 0;
            if (op.equals("!=")) return c != 0;
            if (op.equals(">=")) return c >= 0;
            if (op.equals("<=")) return c <= 0;
            if (op.equals(">")) return c > 0;
            return c < 0;
        }

        private static String str(Object v) {
            return v instanceof byte[] ? new String((byte[]) v) : v.toString();
        }

        private static BigDecimal num(Object v) {
            if (v instanceof Number) return new BigDecimal(v.toString());
            if (v instanceof Boolean) return null;
            try {
                return new BigDecimal(str(v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
