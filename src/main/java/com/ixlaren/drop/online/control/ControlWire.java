/*
 * Builds the capabilities message sent over the control channel as a JSON string. The message has
 * the type "control_capabilities" and version 2. It also lists every name in METHODS and STYLES as
 * JSON arrays, and sets three flag keys. No state is kept between calls.
 */
package com.ixlaren.drop.online.control;

import java.util.Iterator;
import java.util.List;

import kotlinx.serialization.json.JsonArrayBuilder;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObjectBuilder;

public abstract class ControlWire {
    /**
     * Method names advertised under "methods". The array keeps this list order.
     */
    public static final List<String> METHODS =
        kotlin.collections.CollectionsKt.listOf(
            "TriggerControlEffect",
            "StopEffect",
            "StopControlSession",
            "ShowMessage",
            "ShowImage",
            "GetAutomations",
            "DomAct",
            "ListControl",
            "ToyAct",
            "OwnerAct"
        );

    /**
     * Display styles advertised under "styles", in this order.
     */
    public static final List<String> STYLES = kotlin.collections.CollectionsKt.listOf("banner", "flash", "write_lines");

    /**
     * A fresh builder is made on each call, so the string reflects whatever METHODS and STYLES
     * hold at that moment. For example, the result contains
     * "type":"control_capabilities","version":2.
     */
    public static String capabilitiesFrame() {
        JsonObjectBuilder root = new JsonObjectBuilder();

        root.put("type", JsonElementKt.JsonPrimitive("control_capabilities"));
        // Sent as the JSON number 2, not a string.
        root.put("version", JsonElementKt.JsonPrimitive(2));

        JsonArrayBuilder methods = new JsonArrayBuilder();
        Iterator<String> iterator = METHODS.iterator();
        while (iterator.hasNext()) {
            String it = iterator.next();
            methods.add(JsonElementKt.JsonPrimitive(it));
        }
        root.put("methods", methods.build());

        JsonArrayBuilder styles = new JsonArrayBuilder();
        Iterator<String> iterator2 = STYLES.iterator();
        while (iterator2.hasNext()) {
            styles.add(JsonElementKt.JsonPrimitive(iterator2.next()));
        }
        root.put("styles", styles.build());

        // These three keys carry the number 1, not a boolean.
        root.put("puppyclicker", JsonElementKt.JsonPrimitive(1));
        root.put("clicks", JsonElementKt.JsonPrimitive(1));
        root.put("discord", JsonElementKt.JsonPrimitive(1));

        return root.build().toString();
    }
}
