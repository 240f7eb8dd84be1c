/*
 * Orders SupportMessage values by ascending id, using compareValues on each message's id.
 */
package com.velrafen.client

private class SupportMessageIdComparator : Comparator<SupportMessage> {
    override fun compare(a: SupportMessage, b: SupportMessage): Int = compareValues(a.id, b.id)
}
