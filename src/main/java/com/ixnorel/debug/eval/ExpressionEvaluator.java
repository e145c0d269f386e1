/*
 * Parses an expression with Java's precedence and evaluates it against one stack frame of a
 * suspended thread. Parsing builds a tree of closures first, so syntax errors surface before
 * anything runs in the target and && / || short-circuit. Names resolve to a visible local, then
 * this, then a field of this or a static field of the frame's declaring type. Method calls run
 * on the frame's thread, single-threaded, chosen by name and argument count; they invalidate the
 * thread's frames, so the frame is fetched again by its index after each call. Computed
 * primitives and strings are mirrored into the target VM.
 */
package com.ixnorel.debug.eval;

import com.ixnorel.debug.eval.ExpressionLexer.Kind;
import com.ixnorel.debug.eval.ExpressionLexer.Token;
import com.ixnorel.debug.json.JsonMapper;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.CharValue;
import com.sun.jdi.ClassType;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.Field;
import com.sun.jdi.FloatValue;
import com.sun.jdi.InvocationException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.LongValue;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PrimitiveValue;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Each eval call resets tokens and pos and then parses, so two eval calls running at once on one
 * instance would share that cursor. The frame field can be replaced by any method call made during
 * evaluation, so later name lookups use the refreshed frame.
 */
public class ExpressionEvaluator {

    /**
     * Unchecked; carries a readable message for every parse or evaluation failure raised in this
     * class.
     */
    public static class EvalException extends RuntimeException {
        public EvalException(String message) {
            super(message);
        }
    }

    /** A parsed expression, evaluated on demand. */
    private interface Node {
        /**
         * Each call runs the subtree again, so a node evaluated twice repeats any method calls it
         * makes in the target.
         */
        Value eval();
    }

    /**
     * Lets call() wrap JDI invokeMethod calls, which throw checked exceptions, with one shared
     * error and frame-refresh path.
     */
    private interface Invocation {
        Value run() throws Exception;
    }

    /** Binary operators by precedence, loosest first. */
    private static final String[][] LEVELS = {
        {"||"}, {"&&"}, {"==", "!="}, {"<", "<=", ">", ">="}, {"+", "-"}, {"*", "/", "%"}
    };

    private final VirtualMachine vm;
    private final ThreadReference thread;
    private final int frameIndex;
    /**
     * Not final: call() replaces it after every invocation, because running code in the target
     * invalidates the thread's old StackFrame objects.
     */
    private StackFrame frame;

    /**
     * The parse cursor; only the parse phase of eval reads it, and the finished closures never
     * touch it.
     */
    private List<Token> tokens;
    private int pos;

    public ExpressionEvaluator(VirtualMachine vm, ThreadReference thread, StackFrame frame) {
        this.vm = vm;
        this.thread = thread;
        this.frame = frame;
        int index = 0;
        try {
            // indexOf returns -1 when the frame is not on the stack, and Math.max turns that into
            // 0, the top frame.
            index = Math.max(thread.frames().indexOf(frame), 0);
        } catch (Exception ignored) {
            // keep 0: the frame cannot be found again after a call
        }
        this.frameIndex = index;
    }

    public Value eval(String expression) {
        tokens = ExpressionLexer.tokenize(expression);
        pos = 0;
        // Level 0 is the loosest level, ||, so this parses one whole expression.
        Node root = binary(0);
        // Leftover tokens are an error: for "a b", parsing stops after a, and the IDENT b gives
        // "unexpected 'b' at position 2".
        if (peek().kind() != Kind.EOF) {
            throw unexpected(peek());
        }
        return root.eval();
    }

    // ===== parsing =====

    private Token peek() {
        // Never runs past the end: tokenize always appends an EOF token, accept never consumes it,
        // and primary throws right after consuming it.
        return tokens.get(pos);
    }

    private boolean accept(String op) {
        // Only OP tokens match, so a string literal whose text is "+" is never taken for an
        // operator.
        if (peek().kind() == Kind.OP && peek().text().equals(op)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String op) {
        if (!accept(op)) {
            throw unexpected(peek());
        }
    }

    private static EvalException unexpected(Token t) {
        // The position is the token's start offset in the source string.
        return t.kind() == Kind.EOF
                ? new EvalException("unexpected end of expression")
                : new EvalException("unexpected '" + t.text() + "' at position " + t.pos());
    }

    /**
     * Recursive descent over LEVELS: each level parses the next tighter level for its operands,
     * and level LEVELS.length falls through to unary.
     */
    private Node binary(int level) {
        if (level == LEVELS.length) {
            return unary();
        }
        Node left = binary(level + 1);
        // The loop makes operators left-associative: "a - b - c" becomes apply("-", apply("-", a,
        // b), c).
        while (true) {
            String op = null;
            for (String candidate : LEVELS[level]) {
                if (accept(candidate)) {
                    op = candidate;
                    break;
                }
            }
            if (op == null) {
                return left;
            }
            // Copies into effectively final locals for the lambda, since left is rebound on every
            // pass.
            Node l = left;
            Node r = binary(level + 1);
            String o = op;
            left = () -> apply(o, l, r);
        }
    }

    /**
     * Right-recursive, so "--x" and "!!b" nest. Prefix operators bind looser than postfix ones, so
     * "-a.b" negates a.b.
     */
    private Node unary() {
        if (accept("-")) {
            Node n = unary();
            // The operand is checked and negated only when the node is evaluated, not while
            // parsing.
            return () -> negate(n.eval());
        }
        if (accept("!")) {
            Node n = unary();
            return () -> vm.mirrorOf(!bool(n.eval(), "!"));
        }
        return postfix();
    }

    /**
     * Loops so that chains like a.b.c(1)[0] build up left to right, each step wrapping the node
     * built before it.
     */
    private Node postfix() {
        Node n = primary();
        while (true) {
            // Captures the current node before n is rebound, so each lambda refers to its own
            // receiver.
            Node target = n;
            if (accept(".")) {
                Token name = peek();
                if (name.kind() != Kind.IDENT) {
                    throw unexpected(name);
                }
                pos++;
                if (accept("(")) {
                    List<Node> args = arguments();
                    // Java evaluates arguments left to right, so the receiver is evaluated and
                    // checked before the call arguments are.
                    n = () -> invoke(object(target.eval(), name.text()), name.text(), evalAll(args));
                } else {
                    n = () -> member(target.eval(), name.text());
                }
            } else if (accept("[")) {
                // The index is a full expression, so a[i + 1] is allowed.
                Node index = binary(0);
                expect("]");
                n = () -> element(target.eval(), index.eval());
            } else {
                return n;
            }
        }
    }

    private List<Node> arguments() {
        List<Node> args = new ArrayList<>();
        // "()" gives an empty list. A trailing comma, as in "f(a,)", reaches primary with ')' and
        // fails there.
        if (accept(")")) {
            return args;
        }
        do {
            args.add(binary(0));
        } while (accept(","));
        expect(")");
        return args;
    }

    private Node primary() {
        Token t = peek();
        // The token is consumed before its kind is checked; every branch that does not use it
        // throws.
        pos++;
        Value literal;
        try {
            literal = switch (t.kind()) {
                case INT -> vm.mirrorOf(Integer.parseInt(t.text()));
                case LONG -> vm.mirrorOf(Long.parseLong(t.text()));
                case DOUBLE -> vm.mirrorOf(Double.parseDouble(t.text()));
                // The lexer has already decoded escapes and checked that a char literal holds
                // exactly one character.
                case CHAR -> vm.mirrorOf(t.text().charAt(0));
                case STRING -> vm.mirrorOf(t.text());
                case TRUE -> vm.mirrorOf(true);
                case FALSE -> vm.mirrorOf(false);
                // Identifiers, null, operators and EOF produce no literal here; the code below
                // handles them.
                default -> null;
            };
        } catch (NumberFormatException e) {
            throw new EvalException("bad number '" + t.text() + "' at position " + t.pos());
        }
        // null is told apart by its kind, because its literal value is Java null, which JDI uses
        // for a null reference.
        if (literal != null || t.kind() == Kind.NULL) {
            return () -> literal;
        }
        // An identifier directly followed by "(" is an unqualified call; otherwise the name is
        // resolved only when the node is evaluated.
        if (t.kind() == Kind.IDENT) {
            if (accept("(")) {
                List<Node> args = arguments();
                return () -> invokeUnqualified(t.text(), evalAll(args));
            }
            return () -> name(t.text());
        }
        // A parenthesised group returns its inner node directly; grouping only affects how the
        // tree is shaped.
        if (t.kind() == Kind.OP && t.text().equals("(")) {
            Node inner = binary(0);
            expect(")");
            return inner;
        }
        throw unexpected(t);
    }

    // ===== evaluation =====

    private List<Value> evalAll(List<Node> nodes) {
        List<Value> values = new ArrayList<>();
        // Arguments are evaluated in list order, left to right.
        for (Node n : nodes) {
            values.add(n.eval());
        }
        return values;
    }

    private Value apply(String op, Node l, Node r) {
        // Here r is evaluated only when l does not already decide the result: "true || x" never
        // evaluates x.
        if (op.equals("||")) {
            return vm.mirrorOf(bool(l.eval(), op) || bool(r.eval(), op));
        }
        if (op.equals("&&")) {
            return vm.mirrorOf(bool(l.eval(), op) && bool(r.eval(), op));
        }
        // All other operators evaluate both sides, left first.
        Value a = l.eval();
        Value b = r.eval();
        return switch (op) {
            case "==" -> vm.mirrorOf(same(a, b));
            case "!=" -> vm.mirrorOf(!same(a, b));
            // This is concatenation only when a side is a direct StringReference. Because + groups
            // to the left, 1 + 2 + "x" gives "3x".
            case "+" -> a instanceof StringReference || b instanceof StringReference
                    ? vm.mirrorOf(text(a) + text(b)) : arithmetic(op, a, b);
            case "-", "*", "/", "%" -> arithmetic(op, a, b);
            // The only operators that reach this case are <, <=, > and >=.
            default -> vm.mirrorOf(compare(op, a, b));
        };
    }

    private Value name(String name) {
        LocalVariable local = null;
        try {
            // Throws AbsentInformationException when the method has no local variable tables.
            local = frame.visibleVariableByName(name);
        } catch (AbsentInformationException ignored) {
            // no local variable information: fall through to this and fields
        }
        if (local != null) {
            return frame.getValue(local);
        }
        ObjectReference self = frame.thisObject();
        if (name.equals("this")) {
            if (self == null) {
                throw new EvalException("'this' is not available in a static method");
            }
            return self;
        }
        if (self != null) {
            Field f = self.referenceType().fieldByName(name);
            if (f != null) {
                return self.getValue(f);
            }
        }
        ReferenceType declaring = frame.location().declaringType();
        Field f = declaring.fieldByName(name);
        // A non-static field found here is skipped, so in a static method an instance field name
        // ends up as "unknown name".
        if (f != null && f.isStatic()) {
            return declaring.getValue(f);
        }
        throw new EvalException("unknown name '" + name + "'");
    }

    private Value member(Value target, String name) {
        // Arrays are ObjectReferences with no length field, so length is answered here first. Any
        // other name used on an array falls through to the field lookup and fails.
        if (target instanceof ArrayReference arr && name.equals("length")) {
            return vm.mirrorOf(arr.length());
        }
        ObjectReference obj = object(target, name);
        Field f = obj.referenceType().fieldByName(name);
        if (f == null) {
            throw new EvalException("no field '" + name + "' in " + obj.referenceType().name());
        }
        return obj.getValue(f);
    }

    private Value element(Value target, Value index) {
        if (!(target instanceof ArrayReference arr)) {
            throw new EvalException("cannot index " + typeName(target) + ": not an array");
        }
        // number() rejects booleans and non-numeric values; the line after it also rejects long,
        // float and double, leaving int, short, byte and char.
        PrimitiveValue i = number(index, "[]");
        if (i instanceof DoubleValue || i instanceof FloatValue || i instanceof LongValue) {
            throw new EvalException("array index must be an int, got " + typeName(index));
        }
        // Bounds are checked here, so an out-of-range index gives an EvalException instead of a
        // JDI exception.
        if (i.intValue() < 0 || i.intValue() >= arr.length()) {
            throw new EvalException("index " + i.intValue() + " out of bounds for length " + arr.length());
        }
        return arr.getValue(i.intValue());
    }

    private static ObjectReference object(Value v, String member) {
        if (v instanceof ObjectReference o) {
            return o;
        }
        // Primitives and null end up here: "x.foo" with an int x gives "cannot access 'foo' on
        // int".
        throw new EvalException("cannot access '" + member + "' on " + typeName(v));
    }

    private Value invoke(ObjectReference obj, String name, List<Value> args) {
        // Only the name and argument count are matched. Argument types are not checked, so among
        // overloads with the same count, findMethod's pick is the one called.
        Method m = findMethod(obj.referenceType(), name, args.size());
        if (m == null) {
            throw new EvalException("no method '" + name + "' with " + args.size()
                    + " argument(s) in " + obj.referenceType().name());
        }
        // INVOKE_SINGLE_THREADED resumes only this thread for the duration of the call.
        return call(() -> obj.invokeMethod(thread, m, args, ObjectReference.INVOKE_SINGLE_THREADED));
    }

    private Value invokeUnqualified(String name, List<Value> args) {
        ObjectReference self = frame.thisObject();
        // Methods on the runtime type of this are tried first. Only if none matches by name and
        // count is a static method of the declaring type looked for.
        if (self != null && findMethod(self.referenceType(), name, args.size()) != null) {
            return invoke(self, name, args);
        }
        ReferenceType declaring = frame.location().declaringType();
        Method m = findMethod(declaring, name, args.size());
        // A static call needs a ClassType, because invokeMethod with a thread is called on
        // ClassType here.
        if (m != null && m.isStatic() && declaring instanceof ClassType type) {
            return call(() -> type.invokeMethod(thread, m, args, ObjectReference.INVOKE_SINGLE_THREADED));
        }
        throw new EvalException("no method '" + name + "' with " + args.size() + " argument(s) in "
                + (self != null ? self.referenceType().name() : declaring.name()));
    }

    private static Method findMethod(ReferenceType type, String name, int argc) {
        // Boolean ordering puts false before true, so a concrete method wins over an abstract one;
        // among ties, min keeps the first in methodsByName order.
        return type.methodsByName(name).stream()
                .filter(m -> m.argumentTypeNames().size() == argc)
                .min(Comparator.comparing(Method::isAbstract))
                .orElse(null);
    }

    private Value call(Invocation invocation) {
        try {
            return invocation.run();
        } catch (InvocationException e) {
            // InvocationException means the target code threw; only the class of the thrown
            // exception is reported.
            throw new EvalException("call threw " + e.exception().referenceType().name());
        } catch (RuntimeException e) {
            // EvalException and JDI's unchecked exceptions pass through unchanged; only checked
            // exceptions are wrapped below.
            throw e;
        } catch (Exception e) {
            throw new EvalException("call failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            try {
                // Runs whether the call succeeded or not, because either way the thread has run
                // and its old frames are no longer valid.
                frame = thread.frame(frameIndex);
            } catch (Exception ignored) {
                // the old frame stays; a later use reports the failure
            }
        }
    }

    private static PrimitiveValue number(Value v, String op) {
        Value u = JsonMapper.unbox(v);
        // The check excludes BooleanValue because it is itself a PrimitiveValue. The value is
        // unboxed first, so a boxed number counts as a number.
        if (u instanceof PrimitiveValue p && !(u instanceof BooleanValue)) {
            return p;
        }
        throw new EvalException("operator " + op + " needs numbers, got " + typeName(v));
    }

    private static boolean bool(Value v, String op) {
        if (JsonMapper.unbox(v) instanceof BooleanValue b) {
            return b.value();
        }
        throw new EvalException("operator " + op + " needs booleans, got " + typeName(v));
    }

    private static boolean isFloating(PrimitiveValue p) {
        return p instanceof DoubleValue || p instanceof FloatValue;
    }

    private Value arithmetic(String op, Value a, Value b) {
        PrimitiveValue x = number(a, op);
        PrimitiveValue y = number(b, op);
        // If either side is float or double, the sum is done in double and the result is always a
        // DoubleValue, even for float + float.
        if (isFloating(x) || isFloating(y)) {
            // Dividing by zero in double yields Infinity or NaN as in Java, so only the integer
            // path checks for zero.
            double p = x.doubleValue();
            double q = y.doubleValue();
            return vm.mirrorOf(switch (op) {
                case "+" -> p + q;
                case "-" -> p - q;
                case "*" -> p * q;
                case "/" -> p / q;
                default -> p % q;
            });
        }
        // Integer operands, including byte, short and char, are widened to long for the
        // arithmetic.
        long p = x.longValue();
        long q = y.longValue();
        // Checked before dividing, because long division by zero would throw ArithmeticException.
        if (q == 0 && (op.equals("/") || op.equals("%"))) {
            throw new EvalException("division by zero");
        }
        long r = switch (op) {
            case "+" -> p + q;
            case "-" -> p - q;
            case "*" -> p * q;
            case "/" -> p / q;
            default -> p % q;
        };
        // int operands wrap as in Java: the low 32 bits of the long result are the int result
        return x instanceof LongValue || y instanceof LongValue ? vm.mirrorOf(r) : vm.mirrorOf((int) r);
    }

    private Value negate(Value v) {
        PrimitiveValue x = number(v, "-");
        if (isFloating(x)) {
            return vm.mirrorOf(-x.doubleValue());
        }
        // Byte, short, char and int all negate to an int; a float negates to a double.
        return x instanceof LongValue ? vm.mirrorOf(-x.longValue()) : vm.mirrorOf(-x.intValue());
    }

    private static int compareNumbers(PrimitiveValue x, PrimitiveValue y) {
        // Double.compare orders -0.0 below 0.0 and treats NaN as equal to itself, and == and the
        // comparisons here use that ordering.
        return isFloating(x) || isFloating(y)
                ? Double.compare(x.doubleValue(), y.doubleValue())
                : Long.compare(x.longValue(), y.longValue());
    }

    private static boolean compare(String op, Value a, Value b) {
        int c = compareNumbers(number(a, op), number(b, op));
        return switch (op) {
            case "<" -> c < 0;
            case "<=" -> c <= 0;
            case ">" -> c > 0;
            // The only operator left for the default case is >=.
            default -> c >= 0;
        };
    }

    /** == as Java does it: numbers and booleans by value, objects by identity. */
    private static boolean same(Value a, Value b) {
        // Two non-primitive values, including null, are compared as references without unboxing.
        if (!(a instanceof PrimitiveValue) && !(b instanceof PrimitiveValue)) {
            return a == null ? b == null : a.equals(b);
        }
        // Once one side is primitive, both sides are unboxed so that a boxed value compares by its
        // content.
        Value x = JsonMapper.unbox(a);
        Value y = JsonMapper.unbox(b);
        if (x instanceof BooleanValue p && y instanceof BooleanValue q) {
            return p.value() == q.value();
        }
        // Any other mix must be numeric on both sides, or number() throws.
        return compareNumbers(number(a, "=="), number(b, "==")) == 0;
    }

    /** The string form that + concatenates. */
    private String text(Value v) {
        Value u = JsonMapper.unbox(v);
        if (u == null) return "null";
        if (u instanceof StringReference s) return s.value();
        if (u instanceof CharValue c) return String.valueOf(c.value());
        if (u instanceof BooleanValue bv) return String.valueOf(bv.value());
        if (u instanceof DoubleValue d) return String.valueOf(d.value());
        if (u instanceof FloatValue f) return String.valueOf(f.value());
        // Integral values print through longValue, so a byte 5 gives "5".
        if (u instanceof PrimitiveValue p) return String.valueOf(p.longValue());
        // Any other object is converted by calling its toString in the target; that call also
        // refreshes the frame.
        Value s = invoke((ObjectReference) u, "toString", List.of());
        return s instanceof StringReference str ? str.value() : "null";
    }

    private static String typeName(Value v) {
        // JDI type names, for example "int" or "java.lang.String".
        return v == null ? "null" : v.type().name();
    }
}
