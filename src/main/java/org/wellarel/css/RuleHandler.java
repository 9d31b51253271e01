package org.wellarel.css;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the rules of a style sheet in order.
 */
public class RuleHandler {
    private final List rules = new ArrayList();

    public void addRule(Object rule) {
        rules.add(rule);
    }

    public List getRules() {
        return rules;
    }
}
