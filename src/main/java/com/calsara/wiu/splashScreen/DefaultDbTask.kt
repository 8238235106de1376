/*
 * Splash step that seeds the database from a bundled JSON file in one transaction, then marks the
 * app ready and completes with "default_db" as its metadata. run does all of this on the thread
 * that calls it.
 */
package com.calsara.wiu.splashScreen

import android.app.Activity
import android.content.Context
import android.os.Bundle
import c8.BusService
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import com.calsara.wiu.bip.indra.comms.server.GsonHelper
import com.calsara.wiu.database.room.AppDatabase
import i9.ShapePoint
import k9.Route
import k9.Stop
import places.Campaign

/**
 * Fills the database with the stops, services, routes, shapes and campaigns of the seed file that
 * ships with the app (res/raw/seed.json), then marks the app ready.
 */
class DefaultDbTask(activity: Activity, listener: Listener) : SplashTask(activity, listener) {

    override fun run() {
        seed(activity)
        RedApplication.setReady()
        complete(Bundle().apply { putString(TASK_METADATA, "default_db") })
    }

    /** The seed file: field names are the models' property names; shapes are [lat, lon] lists. */
    private class Seed(
        val stops: List<Stop>,
        val services: List<BusService>,
        val routes: List<Route>,
        val shapes: Map<String, List<List<Double>>>,
        val campaigns: List<Campaign>
    )

    companion object {
        /** Writes every seed row, replacing rows with the same keys, so loading again adds nothing. */
        @JvmStatic
        fun seed(context: Context) {
            // Gson maps the JSON into Seed; use closes the reader even if parsing throws.
            val seed = context.resources.openRawResource(R.raw.seed).reader().use {
                GsonHelper.gson.fromJson(it, Seed::class.java)
            }
            val database = AppDatabase.getDatabase(context)
            // Because this is one transaction, a failure in any insert leaves no partial seed.
            database.runInTransaction {
                database.stopDao.insertAll(seed.stops)
                database.busDao.insertAll(seed.services)
                database.scheduleDao.insertRoutes(seed.routes)
                // Each shape's point list becomes rows keyed by shape id and index. For example,
                // "S1" with [[-1.5, 2.5], [-1.6, 2.6]] gives ShapePoint(S1, 0, -1.5, 2.5) and
                // ShapePoint(S1, 1, -1.6, 2.6).
                database.scheduleDao.insertShapePoints(seed.shapes.flatMap { (id, points) ->
                    points.mapIndexed { seq, point -> ShapePoint(id, seq, point[0], point[1]) }
                })
                database.searchDao.insertCampaigns(seed.campaigns)
            }
        }
    }
}
