package model

import ab.EventGroup

/** The open report groups of one bus. */
class EventInfo(val events: ArrayList<EventGroup>)
