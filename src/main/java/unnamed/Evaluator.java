package unnamed;

// The `if` conditions and `var` statements of scripts, over a few named values.
public final class Evaluator {
    /**
     * Two-character operators come first. Otherwise "a<=b" would match "=" and leave "a<" as the
     * left term.
     */
    private static final String[] operators = {"!=", "<=", ">=", "=", "<", ">"};

    private final GameCore core;

    public Evaluator(GameCore core) {
        this.core = core;
    }

    // "term op term".
    public final boolean evaluate(String condition) {
        // Picks the first operator in list order that occurs anywhere, not the leftmost one in the
        // text.
        for (int i = 0; i < operators.length; ++i) {
            int at = condition.indexOf(operators[i]);
            if (at == -1) {
                continue;
            }
            int left = this.valueOf(condition.substring(0, at));
            int right = this.valueOf(condition.substring(at + operators[i].length()));
            switch (i) {
                case 0:
                    return left != right;
                case 1:
                    return left <= right;
                case 2:
                    return left >= right;
                case 3:
                    return left == right;
                case 4:
                    return left < right;
                default:
                    return left > right;
            }
        }
        // A condition without any operator is false.
        return false;
    }

    // "mem[n]=term", "mem[n]=term+term" or "mem[n]=term-term".
    public final void execute(String statement) {
        int equals = statement.indexOf('=');
        String target = statement.substring(0, equals).trim();
        String expression = statement.substring(equals + 1).trim();
        int value;
        // The operator is the first + or - after the first character (which may be a sign).
        int at = 1;
        while (at < expression.length() && expression.charAt(at) != '+' && expression.charAt(at) != '-') {
            ++at;
        }
        if (at >= expression.length()) {
            // No + or - after the first character means a single term, such as "-5".
            value = this.valueOf(expression);
        } else {
            int left = this.valueOf(expression.substring(0, at));
            // "-3+mem[2]": the scan starts at index 1, so the minus sign stays with -3.
            int right = this.valueOf(expression.substring(at + 1));
            value = expression.charAt(at) == '+' ? left + right : left - right;
        }
        // Only memory is ever written, so the target must have the form mem[n].
        this.core.story.memory[index(target)] = value;
    }

    // An integer, result, money, mem[n] or item[n].
    private int valueOf(String term) {
        term = term.trim();
        if (term.equals("result")) {
            return this.core.story.lastValue;
        }
        if (term.equals("money")) {
            return this.core.story.money;
        }
        if (term.startsWith("mem[")) {
            return this.core.story.memory[index(term)];
        }
        if (term.startsWith("item[")) {
            // item[n] reads the count of item n.
            return ItemRegistry.getItem(index(term)).count;
        }
        // Anything else must be an integer; otherwise Integer.parseInt throws.
        return GfxUtil.toInt(term);
    }

    // The n of "name[n]".
    private static int index(String term) {
        return GfxUtil.toInt(term.substring(term.indexOf('[') + 1, term.indexOf(']')));
    }
}
