/*
 * Holds one vendor-list feature's id, name and description for the consent list. Code in this
 * package can replace the name and description, and toString returns the name, as Purpose does.
 */
package com.taltator.addapptr.consent;

/**
 * A feature of the vendor list that vendors declare they use
 */
public class Feature implements ConsentActivityListAdapter.Element {

    private final int id;
    private String name;
    private String description;

    public Feature(int id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public int getId() {
        return id;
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

    @Override
    public String toString() {
        return name;
    }
}
