package com.ixlaren.drop.integrations.chaster

import org.json.JSONObject

/** Owned-lock summary and date arithmetic. */
object ChasterLocks {
    data class LockView(
        val id: String,
        val status: String,
        val isReadyToUnlock: Boolean?,
        val canBeUnlocked: Boolean?,
        val isFrozen: Boolean,
        val maxLimitDate: Long?,
        val minLimitDate: Long?,
        val endDate: Long?,
    )

    data class Summary(
        val holding: Boolean,
        val endsAtMs: Long?,
        val frozen: Boolean,
        val holdingIds: ArrayList<String>,
    )

    /** The locks of a `/locks` answer, a JSON array of lock objects. */
    fun parse(text: String): List<LockView> {
        val arr = org.json.JSONArray(text)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            LockView(
                id = o.optString("_id"),
                status = o.optString("status"),
                isReadyToUnlock = if (o.has("isReadyToUnlock")) o.optBoolean("isReadyToUnlock") else null,
                canBeUnlocked = if (o.has("canBeUnlocked")) o.optBoolean("canBeUnlocked") else null,
                isFrozen = o.optBoolean("isFrozen"),
                maxLimitDate = optDate(o, "maxLimitDate"),
                minLimitDate = optDate(o, "minLimitDate"),
                endDate = optDate(o, "endDate"),
            )
        }
    }

    /** One event of a lock's history: its id and what happened (Chaster's title, or its type). */
    data class LockEvent(val id: String, val title: String)

    /** The events of a `/locks/{id}/history` answer (`results`, newest first). */
    fun parseHistory(text: String): List<LockEvent> {
        val arr = JSONObject(text).optJSONArray("results") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            LockEvent(o.optString("_id"), o.optString("title").ifEmpty { o.optString("type") })
        }
    }

    /** Parse `YYYY-MM-DDTHH:mm:ss[.sss]` → epoch ms, read as UTC; any zone suffix is ignored. */
    fun optDate(obj: JSONObject, key: String): Long? {
        /**
         * A missing key and an empty string both give null.
         */
        val s = obj.optString(key).takeIf { it.isNotEmpty() } ?: return null
        val t = s.trim()
        /**
         * Fields are read at fixed offsets and separators are never checked, so any 19 leading
         * characters with digits in place parse.
         */
        if (t.length < 19) return null
        val y = t.substring(0, 4).toIntOrNull() ?: return null
        val mo = t.substring(5, 7).toIntOrNull() ?: return null
        val d = t.substring(8, 10).toIntOrNull() ?: return null
        val hh = t.substring(11, 13).toIntOrNull() ?: return null
        val mm = t.substring(14, 16).toIntOrNull() ?: return null
        val ss = t.substring(17, 19).toIntOrNull() ?: return null
        var ms = 0
        if (t.length > 20 && t[19] == '.') {
            var frac = t.substring(20)
            frac = frac.takeWhile { it.isDigit() }
            // Fraction digits are cut or padded to milliseconds: ".5" gives 500, ".123456" gives
            // 123.
            val f3 = frac.take(3).padEnd(3, '0').toIntOrNull() ?: 0
            ms = f3
        }
        // Days from civil date → UTC epoch.
        val yy = if (mo <= 2) y - 1 else y
        /**
         * Subtracting 399 makes the division floor for negative years, so each era holds 400 whole
         * years.
         */
        val era = (if (yy >= 0) yy else yy - 399) / 400L
        val yoe = (yy - era * 400L)
        /**
         * Day of a March-based year, March 1 being 0, which puts Feb 29 last.
         */
        val doy = (153 * (mo + (if (mo > 2) -3 else 9)) + 2) / 5 + d - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        /**
         * Worked check: 1970-01-01 gives era 4, yoe 369, doy 306, doe 135080;
         * 4*146097+135080-719468 = 0.
         */
        val days = era * 146097 + doe - 719468L
        var epoch = days * 86400L + hh * 3600L + mm * 60L + ss
        epoch = epoch * 1000L + ms
        return epoch
    }

    /**
     * Holding summary over a list of lock projections. A non-empty `lockId` focuses on
     * one lock. Also computes the soonest end time; once a held lock has no usable
     * end time, endsAt stays null.
     */
    fun summarize(locks: List<LockView>, lockId: String, nowMs: Long): Summary {
        var holding = false
        var endsAt: Long? = null
        var frozen = false
        var endlessSeen = false
        val ids = ArrayList<String>()
        for (l in locks) {
            // An empty lockId keeps every lock.
            if (lockId.isNotEmpty() && l.id != lockId) continue
            val status = l.status
            val name = l.endDate
            val isFrozen = l.isFrozen
            // Branch order matters: ended statuses and a passed maxLimitDate win over every flag,
            // and a non-null isReadyToUnlock outranks canBeUnlocked.
            val isHeld = when {
                status == "unlocked" || status == "archived" || status == "deserted" -> false
                l.maxLimitDate != null && nowMs >= l.maxLimitDate -> false
                l.isReadyToUnlock != null -> !l.isReadyToUnlock
                l.canBeUnlocked == true -> false
                isFrozen -> true
                // Once minLimitDate has passed, or none is set, the lock is held until endDate, or
                // indefinitely without one.
                l.minLimitDate == null || nowMs >= l.minLimitDate -> name == null || nowMs < name
                else -> true
            }
            if (!isHeld) continue
            if (l.id.isNotEmpty()) ids.add(l.id)
            if (isFrozen) frozen = true
            var endable = name
            // A frozen lock's end date, or one already reached, does not count as an end time.
            if (endable != null && (isFrozen || nowMs >= endable)) endable = null
            if (endable != null) {
                if (!endlessSeen) endsAt = minOf(endsAt ?: endable, endable)
                holding = true
            } else {
                // Held lock without a usable end → null endsAt and no soonest.
                endsAt = null
                holding = true
                // Finite end dates after such a lock no longer set endsAt.
                endlessSeen = true
            }
        }
        return Summary(holding, endsAt, frozen, ids)
    }
}
