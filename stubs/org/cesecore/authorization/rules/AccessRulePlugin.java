// Stand-in for the host CA product: the plug-in type through which a module declares access rules.
package org.cesecore.authorization.rules;

import java.util.Map;

/**
 * Declares access rules; the host finds implementations with {@link java.util.ServiceLoader}.
 */
public interface AccessRulePlugin {

    /** @return the declared resources, each mapped to itself */
    Map<String, String> getRules();

    /** @return the category that the rules are shown under */
    String getCategory();
}
