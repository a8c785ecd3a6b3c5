/*
 * Parses a formula string into a tree by recursive descent, then evaluates that tree against a
 * resolver supplied by the caller. parse drives the private Parser through sum, product, unary,
 * power and primary, one method per precedence level, all moving one shared cursor. Each node
 * carries an op tag that evaluate switches on, so a tree parsed once can be evaluated again with
 * other variable values. Function names are only matched at evaluation, so an unknown function or
 * too few arguments parse without error and fail only when evaluated.
 */
package com.fenlerel.util;

import com.fenlerel.office.exceptions.EvaluationException;
import com.fenlerel.office.exceptions.ExpressionParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A parsed arithmetic formula, as used by animation values ("#ppt_x+sin(2*pi*$)/4"): numbers,
 * variables, + - * / % ^, unary minus, brackets and the functions abs, acos, asin, atan, ceil,
 * cos, deg, exp, floor, ln, max, min, rad, rand, sin, sqrt and tan. pi and e are constants
 * unless the resolver takes them as variables.
 */
public class ExpressionTree {
	/**
	 * Gives the values of the variables a formula names.
	 */
	public interface VariableResolver {
		boolean isVariable(String identifier);

		double getVariableValue(String identifier);
	}

	/**
	 * Shared by every tree for rand(), so results vary from run to run.
	 */
	private static final Random RANDOM = new Random();

	private final char op; // 'n' number, 'v' variable, 'f' function, 'u' unary minus, else binary operator
	private final double number;
	private final String name;
	/**
	 * Null for numbers and variables; one operand for unary minus, two for binary operators, and
	 * the argument list, which may be empty, for functions.
	 */
	private final List<ExpressionTree> children;

	private ExpressionTree(char op, double number, String name, List<ExpressionTree> children) {
		this.op = op;
		this.number = number;
		this.name = name;
		this.children = children;
	}

	private static ExpressionTree binary(char op, ExpressionTree left, ExpressionTree right) {
		List<ExpressionTree> c = new ArrayList<ExpressionTree>(2);
		c.add(left);
		c.add(right);
		return new ExpressionTree(op, 0, null, c);
	}

	/**
	 * The whole text must be consumed: for "1 2", sum stops after 1 and the leftover '2' at
	 * position 2 raises an exception. Empty text fails in primary with the unexpected-end message.
	 */
	public static ExpressionTree parse(String text) throws ExpressionParseException {
		if (text == null) {
			throw new ExpressionParseException("No expression");
		}
		Parser p = new Parser(text);
		ExpressionTree tree = p.sum();
		p.skipSpace();
		if (p.pos < text.length()) {
			throw new ExpressionParseException("Unexpected '" + text.charAt(p.pos) + "' at " + p.pos);
		}
		return tree;
	}

	private static class Parser {
		final String s;
		/**
		 * Index of the next unread character, shared by every level; error messages report it as
		 * the failing position.
		 */
		int pos;

		Parser(String s) {
			this.s = s;
		}

		void skipSpace() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		/**
		 * Whitespace is skipped even when c does not match, so the caller's next check starts past
		 * it.
		 */
		boolean take(char c) {
			skipSpace();
			if (pos < s.length() && s.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		/**
		 * The loop folds to the left, so "8-3-2" becomes (8-3)-2 = 3, not 8-(3-2) = 7.
		 */
		ExpressionTree sum() throws ExpressionParseException {
			ExpressionTree left = product();
			for (;;) {
				if (take('+')) {
					left = binary('+', left, product());
				} else if (take('-')) {
					left = binary('-', left, product());
				} else {
					return left;
				}
			}
		}

		/**
		 * *, / and % share one level and also fold left: "6/3*2" gives 4.
		 */
		ExpressionTree product() throws ExpressionParseException {
			ExpressionTree left = unary();
			for (;;) {
				if (take('*')) {
					left = binary('*', left, unary());
				} else if (take('/')) {
					left = binary('/', left, unary());
				} else if (take('%')) {
					left = binary('%', left, unary());
				} else {
					return left;
				}
			}
		}

		/**
		 * Minus binds looser than ^, so "-2^2" is -(2^2) = -4. Nested signs recurse, so "--3" is
		 * 3, and unary plus builds no node.
		 */
		ExpressionTree unary() throws ExpressionParseException {
			if (take('-')) {
				List<ExpressionTree> c = new ArrayList<ExpressionTree>(1);
				c.add(unary());
				return new ExpressionTree('u', 0, null, c);
			}
			if (take('+')) {
				return unary();
			}
			return power();
		}

		/**
		 * The exponent is parsed by unary, which recurses back into power, so ^ is
		 * right-associative: "2^3^2" is 2^9 = 512. This also allows "2^-1" = 0.5.
		 */
		ExpressionTree power() throws ExpressionParseException {
			ExpressionTree base = primary();
			if (take('^')) {
				return binary('^', base, unary());
			}
			return base;
		}

		ExpressionTree primary() throws ExpressionParseException {
			skipSpace();
			if (pos >= s.length()) {
				throw new ExpressionParseException("Unexpected end of expression");
			}
			char c = s.charAt(pos);
			if (take('(')) {
				ExpressionTree inner = sum();
				if (!take(')')) {
					throw new ExpressionParseException("Missing ')' at " + pos);
				}
				return inner;
			}
			// A number is a run of digits and dots; a malformed run such as "1..2" fails in
			// parseDouble with "Bad number".
			if (Character.isDigit(c) || c == '.') {
				int start = pos;
				while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
					pos++;
				}
				// The exponent is taken only when a digit or sign follows the e, so in "2e" the e
				// is not consumed. "1e+" takes the sign with no digits and fails in parseDouble.
				if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')
						&& pos + 1 < s.length() && (Character.isDigit(s.charAt(pos + 1)) || s.charAt(pos + 1) == '-' || s.charAt(pos + 1) == '+')) {
					pos += 2;
					while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
						pos++;
					}
				}
				try {
					return new ExpressionTree('n', Double.parseDouble(s.substring(start, pos)), null, null);
				} catch (NumberFormatException e) {
					throw new ExpressionParseException("Bad number at " + start);
				}
			}
			// '#', '$' and '_' may start a name, and '.' and '#' may continue one, so "#ppt_x" is
			// one identifier; '$' can only start a name.
			if (Character.isLetter(c) || c == '#' || c == '$' || c == '_') {
				int start = pos;
				pos++;
				while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_'
						|| s.charAt(pos) == '.' || s.charAt(pos) == '#')) {
					pos++;
				}
				String id = s.substring(start, pos);
				// A name followed by '(' is a function call, and "f()" gives an empty argument
				// list. Function names are lowercased so "SIN(x)" matches, while variable names
				// keep their case.
				if (take('(')) {
					List<ExpressionTree> args = new ArrayList<ExpressionTree>();
					if (!take(')')) {
						do {
							args.add(sum());
						} while (take(','));
						if (!take(')')) {
							throw new ExpressionParseException("Missing ')' at " + pos);
						}
					}
					return new ExpressionTree('f', 0, id.toLowerCase(), args);
				}
				return new ExpressionTree('v', 0, id, null);
			}
			throw new ExpressionParseException("Unexpected '" + c + "' at " + pos);
		}
	}

	/**
	 * Children are evaluated left before right. Division follows double arithmetic, so 1/0 gives
	 * Infinity instead of an exception.
	 */
	public double evaluate(VariableResolver resolver) throws EvaluationException {
		switch (op) {
			case 'n':
				return number;
			case 'v':
				// The resolver is asked first, so it can override pi or e; a null resolver leaves
				// only those two constants.
				if (resolver != null && resolver.isVariable(name)) {
					return resolver.getVariableValue(name);
				}
				if (name.equalsIgnoreCase("pi")) {
					return Math.PI;
				}
				if (name.equalsIgnoreCase("e")) {
					return Math.E;
				}
				throw new EvaluationException("Unknown variable " + name);
			case 'u':
				return -children.get(0).evaluate(resolver);
			case 'f':
				return function(resolver);
			// The parser creates only + - * / % and ^ binary nodes, so any op left over here is ^.
			default:
				double a = children.get(0).evaluate(resolver);
				double b = children.get(1).evaluate(resolver);
				switch (op) {
					case '+':
						return a + b;
					case '-':
						return a - b;
					case '*':
						return a * b;
					case '/':
						return a / b;
					case '%':
						return a % b;
					default:
						return Math.pow(a, b);
				}
		}
	}

	/**
	 * Arguments beyond those a function reads are ignored; a missing one fails only here, so
	 * "max(1)" parses but throws when evaluated.
	 */
	private double arg(int index, VariableResolver resolver) throws EvaluationException {
		if (index >= children.size()) {
			throw new EvaluationException("Missing argument of " + name);
		}
		return children.get(index).evaluate(resolver);
	}

	private double function(VariableResolver resolver) throws EvaluationException {
		if (name.equals("abs")) return Math.abs(arg(0, resolver));
		if (name.equals("acos")) return Math.acos(arg(0, resolver));
		if (name.equals("asin")) return Math.asin(arg(0, resolver));
		if (name.equals("atan")) return Math.atan(arg(0, resolver));
		if (name.equals("ceil")) return Math.ceil(arg(0, resolver));
		if (name.equals("cos")) return Math.cos(arg(0, resolver));
		if (name.equals("deg")) return Math.toDegrees(arg(0, resolver));
		if (name.equals("exp")) return Math.exp(arg(0, resolver));
		if (name.equals("floor")) return Math.floor(arg(0, resolver));
		if (name.equals("ln")) return Math.log(arg(0, resolver));
		if (name.equals("max")) return Math.max(arg(0, resolver), arg(1, resolver));
		if (name.equals("min")) return Math.min(arg(0, resolver), arg(1, resolver));
		if (name.equals("rad")) return Math.toRadians(arg(0, resolver));
		// rand(n) gives a value from 0 up to but not including n.
		if (name.equals("rand")) return RANDOM.nextDouble() * arg(0, resolver);
		if (name.equals("sin")) return Math.sin(arg(0, resolver));
		if (name.equals("sqrt")) return Math.sqrt(arg(0, resolver));
		if (name.equals("tan")) return Math.tan(arg(0, resolver));
		throw new EvaluationException("Unknown function " + name);
	}
}
