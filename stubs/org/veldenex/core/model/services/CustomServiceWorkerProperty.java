// Stand-in for the host CA product: one field of a service's configuration form.
package org.veldenex.core.model.services;

import java.util.List;

/**
 * A field of a worker's configuration form: its name, its type, the options and their texts for a
 * selection, and its current value.
 */
public class CustomServiceWorkerProperty {

    public static final String TYPE_TEXTFIELD = "TEXTFIELD";
    public static final String TYPE_BOOLEAN = "BOOLEAN";
    public static final String TYPE_SELECT_ONE = "SELECT_ONE";
    public static final String TYPE_SELECT_MULTIPLE = "SELECT_MULTIPLE";

    private final String name;
    private final String type;
    private final List<String> options;
    private final List<String> optionTexts;
    private final String value;

    public CustomServiceWorkerProperty(final String name, final String type, final List<String> options, final List<String> optionTexts,
            final String value) {
        this.name = name;
        this.type = type;
        this.options = options;
        this.optionTexts = optionTexts;
        this.value = value;
    }

    public CustomServiceWorkerProperty(final String name, final String type, final String value) {
        this(name, type, null, null, value);
    }

    public String getName() { return name; }
    public String getType() { return type; }
    public List<String> getOptions() { return options; }
    public List<String> getOptionTexts() { return optionTexts; }
    public String getValue() { return value; }
}
