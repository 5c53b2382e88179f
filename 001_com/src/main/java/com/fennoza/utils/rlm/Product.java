/*
 * Lists the licensed products, each with a lowercase name string, and maps names back to constants
 * through a table built once when the class loads.
 */
package com.fennoza.utils.rlm;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum Product {
    EV_SERVER("edgevis_server"),
    SOFTWARE_VIEWER("sw_viewer"),
    EDGEVIS_SPECIALIST("edgevis_specialist"),
    EDGEVIS_LITE("edgevis_lite"),
    EDGEVIS_ENHANCED("edgevis_enhanced"),
    EDGEVIS_ENTERPRISE("edgevis_enterprise"),
    EDGEVIS_MOBILE("edgevis_mobile"),
    EXTENSION_SAFEZONE_2D("extension_safezone_2d"),
    EXTENSION_EXTERNAL_CAMERA("extension_external_camera"),
    EXTENSION_EDGE_RECORDING("extension_edge_recording");

    private final String name;
    /**
     * Built after the constants exist; Collectors.toMap throws on a duplicate name, so every name
     * must be unique or class initialisation fails.
     */
    private static final Map<String, Product> nameMapping =
        Arrays.stream(Product.values()).collect(Collectors.toMap(Product::getName, Function.identity()));

    Product(String name) {
        this.name = name;
    }

    /**
     * Lookup is exact and case-sensitive; an unknown name returns null.
     */
    public static Product fromProductName(String name) {
        return nameMapping.get(name);
    }

    public String getName() {
        return name;
    }
}
