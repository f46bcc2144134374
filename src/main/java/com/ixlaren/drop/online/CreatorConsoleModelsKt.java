/*
 * Turns Creator Sync replies into display data. creatorConsoleError maps an error code, or failing
 * that a server message or an integer code, to a user-facing sentence. parseConsoleBody reads a
 * JSON object into a ConsoleBody holding a listener count, a sync-all flag, members and manual
 * triggers. Parsing is lenient: missing fields fall back to defaults, and a non-array list or an
 * entry that is not an object or has no id is skipped instead of aborting the body. The two
 * functions share no state and can be called in any order.
 */
package com.ixlaren.drop.online;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.EmptyList;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;
import kotlinx.serialization.json.internal.JsonDecodingException;

public abstract class CreatorConsoleModelsKt {
    /**
     * A recognised code in str takes priority. With a null str, a non-null str2 is returned as is,
     * else a generic sentence carrying i, so (503, null, null) gives "Creator Sync couldn't do
     * that (503).".
     */
    public static final String creatorConsoleError(int i, String str, String str2) {
        if (str == null) {
            return str2 == null ? "Creator Sync couldn't do that (" + i + ")." : str2;
        }
        switch (str) {
            case "bad_member":
                return "That person left the roster, it refreshes in a moment.";
            case "rate_limited":
                return "Too many fires in a row, wait a moment before the next one.";
            case "not_live":
                return "This share isn't published right now, publish it to reach connected users.";
            case "bad_message":
                return "That message can't be sent, it's empty or too long (240 characters).";
            case "no_listing":
                return "That share isn't yours any more, or it's gone.";
            default:
                // The nested switch only continues the list of codes. A code matched by neither
                // switch falls through to the inner default, which echoes the code, e.g. "x" gives
                // "Creator Sync couldn't do that (x).".
                switch (str) {
                    case "unauthorized":
                        return "Sign in again to use Creator Sync.";
                    case "sync_off":
                        return "This share wasn't published with Creator Sync, publish an update with the box ticked to reach its users.";
                    case "not_verified":
                        return "Creator Sync needs a verified creator account.";
                    case "offline":
                        return "No connection.";
                    case "not_found":
                        // Same text as no_listing, so either code reads identically to the user.
                        return "That share isn't yours any more, or it's gone.";
                    case "bad_rule":
                        return "That trigger isn't in the published share any more, publish an update.";
                    default:
                        return "Creator Sync couldn't do that (" + str + ").";
                }
        }
    }

    public static final ConsoleBody parseConsoleBody(JsonObject jsonObject) {
        List list;
        List list2;
        List list3;
        Integer intOrNull;
        // Starts true, so an absent, JSON null or non-boolean sync_all leaves syncing on.
        boolean syncAll = true;
        if (jsonObject == null) {
            // A null object yields zero listeners, syncing on and two empty lists.
            return new ConsoleBody(0, true, EmptyList.INSTANCE, EmptyList.INSTANCE);
        }
        JsonElement jsonElement = (JsonElement) jsonObject.get("listeners");
        // A missing listeners field, or one whose content isn't an integer, e.g. "abc" or 3.5,
        // counts as 0.
        int intValue = (jsonElement == null || (intOrNull = JsonElementKt.getIntOrNull(JsonElementKt.getJsonPrimitive(jsonElement))) == null) ? 0 : intOrNull.intValue();
        JsonElement jsonElement2 = (JsonElement) jsonObject.get("sync_all");
        if (jsonElement2 != null) {
            Boolean booleanOrNull = JsonElementKt.getBooleanOrNull(JsonElementKt.getJsonPrimitive(jsonElement2));
            if (booleanOrNull != null) {
                syncAll = booleanOrNull.booleanValue();
            }
        }
        JsonElement jsonElement3 = (JsonElement) jsonObject.get("members");
        if (jsonElement3 != null) {
            Object failure;
            // getJsonArray throws when members is not an array. The catch turns that into a
            // failure marker and then null, so a non-array members ends as an empty list.
            try {
                failure = JsonElementKt.getJsonArray(jsonElement3);
            } catch (Throwable th) {
                failure = ResultKt.createFailure(th);
            }
            if (failure instanceof Result.Failure) {
                failure = null;
            }
            JsonArray jsonArray = (JsonArray) failure;
            if (jsonArray != null) {
                list = new ArrayList();
                Iterator<JsonElement> it = jsonArray.iterator();
                while (it.hasNext()) {
                    JsonElement memberElement = it.next();
                    Object failure2;
                    try {
                        failure2 = JsonElementKt.getJsonObject(memberElement);
                    } catch (Throwable th) {
                        failure2 = ResultKt.createFailure(th);
                    }
                    if (failure2 instanceof Result.Failure) {
                        failure2 = null;
                    }
                    JsonObject jsonObject2 = (JsonObject) failure2;
                    // Entries that are not objects, or whose id is missing or JSON null, produce
                    // no member and are dropped below.
                    JsonElement jsonElement4 = jsonObject2 != null ? (JsonElement) jsonObject2.get("id") : null;
                    String id = jsonElement4 != null ? JsonElementKt.getContentOrNull(JsonElementKt.getJsonPrimitive(jsonElement4)) : null;
                    ConsoleMember consoleMember = null;
                    if (id != null) {
                        JsonElement jsonElement5 = (JsonElement) jsonObject2.get("name");
                        String content = jsonElement5 != null ? JsonElementKt.getContentOrNull(JsonElementKt.getJsonPrimitive(jsonElement5)) : null;
                        // A missing, null or empty name is shown as "someone".
                        if (content == null) {
                            content = "";
                        }
                        if (content.length() == 0) {
                            content = "someone";
                        }
                        String str = content;
                        JsonElement jsonElement6 = (JsonElement) jsonObject2.get("online");
                        Boolean online = jsonElement6 != null ? JsonElementKt.getBooleanOrNull(JsonElementKt.getJsonPrimitive(jsonElement6)) : null;
                        // online and locked default to false when absent or non-boolean.
                        boolean booleanValue = online != null ? online.booleanValue() : false;
                        JsonElement jsonElement7 = (JsonElement) jsonObject2.get("locked");
                        Boolean locked = jsonElement7 != null ? JsonElementKt.getBooleanOrNull(JsonElementKt.getJsonPrimitive(jsonElement7)) : null;
                        boolean booleanValue2 = locked != null ? locked.booleanValue() : false;
                        JsonElement jsonElement8 = (JsonElement) jsonObject2.get("locked_until");
                        Long valueOf = null;
                        if (jsonElement8 != null) {
                            JsonPrimitive jsonPrimitive = JsonElementKt.getJsonPrimitive(jsonElement8);
                            // parseLongImpl throws JsonDecodingException for non-numeric content,
                            // which leaves the lock end time null.
                            try {
                                valueOf = JsonElementKt.parseLongImpl(jsonPrimitive);
                            } catch (JsonDecodingException e) {
                                // not a number: no lock end time
                            }
                        }
                        JsonElement jsonElement9 = (JsonElement) jsonObject2.get("powered");
                        // powered stays a nullable Boolean, unlike the other flags, so an absent
                        // value is kept distinct from false.
                        Boolean booleanOrNull2 = jsonElement9 != null ? JsonElementKt.getBooleanOrNull(JsonElementKt.getJsonPrimitive(jsonElement9)) : null;
                        JsonElement jsonElement10 = (JsonElement) jsonObject2.get("selected");
                        Boolean selected = jsonElement10 != null ? JsonElementKt.getBooleanOrNull(JsonElementKt.getJsonPrimitive(jsonElement10)) : null;
                        consoleMember = new ConsoleMember(id, str, booleanValue, booleanValue2, valueOf, booleanOrNull2, selected != null ? selected.booleanValue() : false);
                    }
                    if (consoleMember != null) {
                        list.add(consoleMember);
                    }
                }
            } else {
                list = null;
            }
            list2 = list;
        } else {
            list2 = null;
        }
        // An absent or non-array members field gives an empty list, so ConsoleBody never receives
        // null.
        if (list2 == null) {
            list2 = EmptyList.INSTANCE;
        }
        // Manual triggers follow the same rules as members: a non-array field gives an empty list,
        // and an entry without an id is skipped.
        JsonElement jsonElement11 = (JsonElement) jsonObject.get("manual");
        list3 = null;
        if (jsonElement11 != null) {
            Object failure3;
            try {
                failure3 = JsonElementKt.getJsonArray(jsonElement11);
            } catch (Throwable th) {
                failure3 = ResultKt.createFailure(th);
            }
            if (failure3 instanceof Result.Failure) {
                failure3 = null;
            }
            JsonArray jsonArray2 = (JsonArray) failure3;
            if (jsonArray2 != null) {
                ArrayList arrayList = new ArrayList();
                Iterator<JsonElement> it2 = jsonArray2.iterator();
                while (it2.hasNext()) {
                    JsonElement triggerElement = it2.next();
                    Object failure4;
                    try {
                        failure4 = JsonElementKt.getJsonObject(triggerElement);
                    } catch (Throwable th) {
                        failure4 = ResultKt.createFailure(th);
                    }
                    if (failure4 instanceof Result.Failure) {
                        failure4 = null;
                    }
                    JsonObject jsonObject3 = (JsonObject) failure4;
                    JsonElement jsonElement12 = jsonObject3 != null ? (JsonElement) jsonObject3.get("id") : null;
                    String triggerId = jsonElement12 != null ? JsonElementKt.getContentOrNull(JsonElementKt.getJsonPrimitive(jsonElement12)) : null;
                    ConsoleTrigger consoleTrigger = null;
                    if (triggerId != null) {
                        JsonElement jsonElement13 = (JsonElement) jsonObject3.get("name");
                        String content2 = jsonElement13 != null ? JsonElementKt.getContentOrNull(JsonElementKt.getJsonPrimitive(jsonElement13)) : null;
                        if (content2 == null) {
                            content2 = "";
                        }
                        // An empty name falls back to the id, so {"id":"t1"} becomes
                        // ConsoleTrigger("t1", "t1").
                        if (content2.length() == 0) {
                            content2 = triggerId;
                        }
                        consoleTrigger = new ConsoleTrigger(triggerId, content2);
                    }
                    if (consoleTrigger != null) {
                        arrayList.add(consoleTrigger);
                    }
                }
                list3 = arrayList;
            }
        }
        if (list3 == null) {
            list3 = EmptyList.INSTANCE;
        }
        // Both lists keep the server's order, minus any skipped entries.
        return new ConsoleBody(intValue, syncAll, list2, list3);
    }
}
