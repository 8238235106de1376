/*
 * Orders event items by report date in milliseconds; compareValues puts items with no report or
 * date first.
 */
package com.calsara.wiu.infoDetail

import com.calsara.wiu.infoDetail.UserReportsDetailsActivity.EventItem

class DateComparator : Comparator<EventItem> {
    override fun compare(e1: EventItem, e2: EventItem): Int {
        val date1 = e1.getReport()?.date()?.time
        val date2 = e2.getReport()?.date()?.time
        return compareValues(date1, date2)
    }
}
