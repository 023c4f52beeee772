package com.solbevan.wallet.data

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import org.pelrador.Network

/**
 * What the wallet is currently connected to.
 *
 * GCC goes through bitcoin regtest as a preview until the GCC chain ships.
 */
object NetworkConfig {

    enum class Net(val displayName: String) {
        REGTEST("Bitcoin regtest"),
        TESTNET("Bitcoin testnet"),
        MAINNET("Bitcoin mainnet"),
        GCC_PREVIEW("GCC testnet preview"),
    }

    data class Config(
        val net: Net,
        val bdkNetwork: Network,
        val electrumUrl: String,
        /** Whether the connection is meant to go through Tor. */
        val torRequired: Boolean,
        /**
         * Whether the network may be chosen at all. [set] additionally
         * requires it to be in [selectableNets] for the current build.
         */
        val selectable: Boolean,
        /** Subtitle in Settings. */
        val subtitle: String,
    )

    private val DEFAULTS: Map<Net, Config> = mapOf(
        // Regtest — local two-node test network.
        Net.REGTEST to Config(
            net = Net.REGTEST,
            bdkNetwork = Network.REGTEST,
            electrumUrl = "tcp://203.0.113.10:50001",
            torRequired = false,
            selectable = true,
            subtitle = "Local two-node test network · testlab home node",
        ),
        // Testnet — current build default, via Blockstream's public testnet electrum.
        Net.TESTNET to Config(
            net = Net.TESTNET,
            bdkNetwork = Network.TESTNET,
            electrumUrl = "ssl://electrum.blockstream.info:60002",
            torRequired = false,
            selectable = true,
            subtitle = "Public Bitcoin testnet · Blockstream electrum (TLS)",
        ),
        // Mainnet — defined, but not in selectableNets() for the current build.
        Net.MAINNET to Config(
            net = Net.MAINNET,
            bdkNetwork = Network.BITCOIN,
            electrumUrl = "ssl://electrum.blockstream.info:50002",
            torRequired = true,
            selectable = true,
            subtitle = "Real Bitcoin. Requires 'I understand' gate + Orbot.",
        ),
        // GCC preview — visual placeholder until GCC chain ships;
        // routes through regtest backend underneath.
        Net.GCC_PREVIEW to Config(
            net = Net.GCC_PREVIEW,
            bdkNetwork = Network.REGTEST,
            electrumUrl = "tcp://203.0.113.10:50001",
            torRequired = false,
            selectable = true,
            subtitle = "Visual preview — uses Bitcoin regtest backend until GCC chain ships.",
        ),
    )

    /** What every screen reads. Persisted across launches via SharedPreferences. */
    private val currentState: MutableState<Config> =
        mutableStateOf(DEFAULTS[Net.TESTNET]!!)
    var current: Config
        get() = currentState.value
        private set(value) { currentState.value = value }

    /** All known configs (for the network picker UI). */
    fun all(): List<Config> = DEFAULTS.values.toList()

    /**
     * Networks visible in the public picker. The current build's only
     * selectable network is Testnet.
     */
    fun selectableNets(): List<Config> = listOf(DEFAULTS[Net.TESTNET]!!)

    /** True if this `Net` is selectable in the current build. */
    fun isSelectable(net: Net): Boolean = selectableNets().any { it.net == net }

    /**
     * What network a fresh install defaults to. If a persisted value isn't
     * selectable in this build, [init] falls back to this.
     */
    val defaultNet: Net = Net.TESTNET

    /** Switch network and persist. */
    fun set(ctx: Context, net: Net) {
        val cfg = DEFAULTS[net] ?: error("Unknown network $net")
        check(cfg.selectable) { "$net isn't selectable yet" }
        check(isSelectable(net)) { "$net isn't available in this build" }
        current = cfg
        ctx.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_NET, net.name).apply()
    }

    /** Read persisted network choice on startup. Falls back to defaultNet if the
     *  persisted value is unknown or isn't selectable in this build. */
    @Synchronized
    fun init(ctx: Context) {
        val persisted = ctx.applicationContext
            .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            .getString(KEY_NET, defaultNet.name)
        val candidate = runCatching { Net.valueOf(persisted ?: defaultNet.name) }
            .getOrDefault(defaultNet)
        val safe = if (isSelectable(candidate)) candidate else defaultNet
        current = DEFAULTS[safe] ?: DEFAULTS[defaultNet]!!
    }

    /** True for the GCC preview variant. */
    val Config.isGcc: Boolean get() = net == Net.GCC_PREVIEW

    private const val PREFS_FILE = "network_v1"
    private const val KEY_NET = "active_net"
}
