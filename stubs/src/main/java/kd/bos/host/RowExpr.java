// Part of the host platform's stand-in (not the real platform): the small expression language of
// DataSet.where: fields, numbers, 'texts', true/false/null, = == <> != > >= < <=, [not] in (...),
// is [not] null, [not] like, and, or, not and parentheses. Comparisons go through Values.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import kd.bos.algo.Row;

public final class RowExpr {
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private RowExpr(String text) {
        tokenize(text);
    }

    public static Predicate<Row> parse(String text) {
        RowExpr p = new RowExpr(text);
        Function<Row, Object> e = p.or();
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + p.tokens.get(p.pos) + "' in: " + text);
        }
        return row -> Values.toBool(e.apply(row));
    }

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder b = new StringBuilder("'");
                i++;
                while (i < s.length()) {
                    if (s.charAt(i) == '\'') {
                        if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                            b.append('\'');
                            i += 2;
                            continue;
                        }
                        break;
                    }
                    b.append(s.charAt(i++));
                }
                i++;
                tokens.add(b.toString());
            } else if ("<>!=".indexOf(c) >= 0) {
                int j = i + 1;
                while (j < s.length() && "<>=".indexOf(s.charAt(j)) >= 0) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (c == '(' || c == ')' || c == ',') {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                int j = i;
                while (j < s.length() && !Character.isWhitespace(s.charAt(j))
                        && "'<>!=(),".indexOf(s.charAt(j)) < 0) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("expected '" + word + "' at '" + peek() + "'");
        }
    }

    private Function<Row, Object> or() {
        Function<Row, Object> left = and();
        while (accept("or")) {
            Function<Row, Object> a = left;
            Function<Row, Object> b = and();
            left = r -> Values.toBool(a.apply(r)) || Values.toBool(b.apply(r));
        }
        return left;
    }

    private Function<Row, Object> and() {
        Function<Row, Object> left = not();
        while (accept("and")) {
            Function<Row, Object> a = left;
            Function<Row, Object> b = not();
            left = r -> Values.toBool(a.apply(r)) && Values.toBool(b.apply(r));
        }
        return left;
    }

    private Function<Row, Object> not() {
        if (accept("not")) {
            Function<Row, Object> a = not();
            return r -> !Values.toBool(a.apply(r));
        }
        return comparison();
    }

    private Function<Row, Object> comparison() {
        Function<Row, Object> left = primary();
        String op = peek();
        switch (op) {
            case "=":
            case "==":
            case "<>":
            case "!=":
            case ">":
            case ">=":
            case "<":
            case "<=": {
                pos++;
                Function<Row, Object> right = primary();
                return r -> compare(op, left.apply(r), right.apply(r));
            }
            default:
                break;
        }
        if (accept("is")) {
            boolean negate = accept("not");
            expect("null");
            return r -> (left.apply(r) == null) != negate;
        }
        boolean negate = accept("not");
        if (accept("in")) {
            expect("(");
            List<Function<Row, Object>> items = new ArrayList<>();
            if (!accept(")")) {
                do {
                    items.add(primary());
                } while (accept(","));
                expect(")");
            }
            return r -> {
                Object v = left.apply(r);
                if (v == null) {
                    return false;
                }
                boolean found = false;
                for (Function<Row, Object> item : items) {
                    Object x = item.apply(r);
                    if (x != null && Values.same(v, x)) {
                        found = true;
                        break;
                    }
                }
                return found != negate;
            };
        }
        if (accept("like")) {
            Function<Row, Object> right = primary();
            return r -> {
                Object v = left.apply(r);
                Object p = right.apply(r);
                if (v == null || p == null) {
                    return false;
                }
                return like(Values.str(v), Values.str(p)) != negate;
            };
        }
        if (negate) {
            throw new IllegalArgumentException("expected 'in' or 'like' after 'not' at '" + peek() + "'");
        }
        return left;
    }

    private Function<Row, Object> primary() {
        String t = peek();
        if (t.isEmpty()) {
            throw new IllegalArgumentException("unexpected end of expression");
        }
        pos++;
        if (t.equals("(")) {
            Function<Row, Object> e = or();
            expect(")");
            return e;
        }
        if (t.startsWith("'")) {
            String text = t.substring(1);
            return r -> text;
        }
        if (t.equalsIgnoreCase("null")) {
            return r -> null;
        }
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            Boolean b = Boolean.valueOf(t.toLowerCase());
            return r -> b;
        }
        if (t.matches("[-+]?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) {
            Object n = t.matches("[-+]?\\d+") && t.length() < 19 ? (Object) Long.valueOf(t)
                    : new java.math.BigDecimal(t);
            return r -> n;
        }
        return r -> r.get(t);
    }

    private static boolean compare(String op, Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        int c = Values.compare(a, b);
        switch (op) {
            case "=":
            case "==":
                return c == 0;
            case "<>":
            case "!=":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            default:
                return c <= 0;
        }
    }

    private static boolean like(String value, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(value).matches();
    }
}
