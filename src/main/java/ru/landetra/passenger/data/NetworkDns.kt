/*
 * Lets OkHttp resolve host names through one given Android network, returning every address that
 * network's lookup yields.
 */
package ru.landetra.passenger.data

import android.net.Network
import java.net.InetAddress
import okhttp3.Dns

/**
 * DNS, разрешающий имена через заданную сеть [network].
 */
class NetworkDns(private val network: Network) : Dns {
    override fun lookup(hostname: String): List<InetAddress> =
        network.getAllByName(hostname).toList()
}
