/*
 * Loads the available auto-load options (OrcenData) from the API when the screen is created and
 * shows them in a SelectFragment in AUTO_LOAD mode. The activity itself is that fragment's
 * listener, so picking an item logs an analytics event and swaps in a DetailFragment for it. Both
 * fragments go into the same container under the same tag, so the detail view replaces the list. A
 * failed request, an empty body or an exception while showing the list ends in the same short
 * error toast and leaves the container as it was.
 */
package com.calsara.wiu.bip.actions.autoLoadCard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.Toast
import ab.OrcenData
import cb.ApiCaller
import cb.ApiClient
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import eb.ServiceInterface
import j8.DetailFragment
import j8.SelectFragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import tc.BaseActivity

class BipAutoLoadActivity : BaseActivity(), SelectFragment.SelectFragmentListener {

    /**
     * Called back by SelectFragment; the chosen item's id goes into the logged event before its
     * detail fragment takes over the container.
     */
    override fun onOrcenSelected(data: OrcenData) {
        RedApplication.logEvent("event_card_automatic_load", mapOf("orcen" to data.id))
        val detailFragment = DetailFragment.newInstance(data)
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, detailFragment, "bip_detail").commit()

    }

    override fun getScreenTitle() = "Recarga automática"

    companion object {
        fun createIntent(context: Context) = Intent(context, BipAutoLoadActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bip)
        val service = ApiClient.getInstance().create(ServiceInterface::class.java)
        ApiCaller().enqueue(service.orcensData, object : Callback<List<OrcenData>> {
            override fun onResponse(call: Call<List<OrcenData>>, response: Response<List<OrcenData>>) {
                try {
                    // A missing body is routed to onFailure so the user sees the same toast as for
                    // a network error.
                    if (response.body() == null) return onFailure(call, Throwable("Server Error"))
                    val autoLoadCardsList = response.body() ?: emptyList()
                    val selectFragment = SelectFragment.newInstance(autoLoadCardsList, SelectFragment.Mode.AUTO_LOAD)
                    supportFragmentManager.beginTransaction().replace(R.id.fragment_container, selectFragment, "bip_detail").commit()
                } catch (e: Exception) {
                    // Any exception while building or committing the list fragment takes the same
                    // failure path.
                    onFailure(call, Throwable("Server Error"))
                }
            }

            override fun onFailure(call: Call<List<OrcenData>>, t: Throwable) {
                Toast.makeText(this@BipAutoLoadActivity, "No se pudo iniciar el proceso de carga, inténtelo mas tarde", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        return true
    }
}
