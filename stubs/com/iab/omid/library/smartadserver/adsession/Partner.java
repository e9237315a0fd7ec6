// Stand-in for the Open Measurement SDK (not served by any registry here): the integration partner.
package com.iab.omid.library.smartadserver.adsession;

public final class Partner {

    private final String name;
    private final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version) {
        if (name == null || name.isEmpty() || version == null || version.isEmpty()) {
            throw new IllegalArgumentException("Partner needs a name and a version");
        }
        return new Partner(name, version);
    }

    @Override
    public String toString() {
        return name + "/" + version;
    }
}
