package model

/** The server's diagram of a service in one direction: its buses and its stops. */
class SinopticData(val buses: List<SinopticBus>, val stops: List<StopPoint>)
