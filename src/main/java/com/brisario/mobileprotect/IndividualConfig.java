/*
 * Holds one named section's enabled flag and exception list. The parser sets the flag and adds
 * names in place through these accessors, and protections read them the same way.
 */
package com.brisario.mobileprotect;

import java.util.ArrayList;
import java.util.List;

/**
 * One protection section of the MobileProtect config: whether it is enabled, and the canonical
 * class names of the activities it leaves out. A section absent from the XML stays disabled with
 * no exceptions.
 */
public class IndividualConfig {
    private final String configName;
    private boolean enabled;
    // Filled by MobileProtectConfig while it parses, so the list is mutable.
    private final List<String> exceptionList;

    public IndividualConfig(String configName) {
        this.configName = configName;
        this.enabled = false;
        this.exceptionList = new ArrayList<>();
    }

    public String getConfigName() {
        return configName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the live list rather than a copy, so anything added through it changes this section.
     */
    public List<String> getExceptionList() {
        return exceptionList;
    }
}
