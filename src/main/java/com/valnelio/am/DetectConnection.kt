/*
 * Reports whether the device's active network exists, is available and is connected.
 */
package com.valnelio.am

import android.content.Context
import android.net.ConnectivityManager

object DetectConnection {

    fun checkInternetConnection(context: Context): Boolean {

        val con_manager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Any of the three conditions failing, including no active network at all, yields false.
        return con_manager!!.activeNetworkInfo != null
                && con_manager!!.activeNetworkInfo!!.isAvailable
                && con_manager!!.activeNetworkInfo!!.isConnected

    }
}
