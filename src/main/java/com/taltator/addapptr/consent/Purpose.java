package com.taltator.addapptr.consent;

/**
 * A purpose the user consents to. IAB purposes come from the vendor list; the non-IAB purpose
 * stands for the vendors outside it. Enabled until switched off.
 */
public class Purpose implements ConsentActivityListAdapter.Element {

    private final int id;
    private final boolean isIAB;
    private String name;
    private String description;
    private boolean enabled = true;

    public Purpose(int id, boolean isIAB, String name, String description) {
        this.id = id;
        this.isIAB = isIAB;
        this.name = name;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public boolean isIAB() {
        return isIAB;
    }

    @Override
    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return name;
    }
}
