package com.ixlaren.drop.ui.rules.editor

import com.ixlaren.drop.core.model.DoStep

// Writes one field of a notification step back through `onChange`: the text
// (flattened to one line, at most 200 characters) or, with `setsPush`, the push flag.
class NotifyFieldSetter(
    private val setsPush: Boolean,
    private val notification: DoStep.SendNotification,
    private val onChange: (DoStep.SendNotification) -> Unit,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        if (setsPush) {
            // Throws if the value is not a Boolean.
            onChange(notification.copy(push = value as Boolean))
        } else {
            val v = value as String
            onChange(
                notification.copy(
                    text = v.replace('\n', ' ').replace('\r', ' ').take(200),
                ),
            )
        }
    }
}
