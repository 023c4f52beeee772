package com.solbevan.wallet.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.pelrador.Address
import org.pelrador.AddressIndex
import org.pelrador.Balance
import org.pelrador.Blockchain
import org.pelrador.BlockchainConfig
import org.pelrador.BumpFeeTxBuilder
import org.pelrador.DatabaseConfig
import org.pelrador.Descriptor
import org.pelrador.DescriptorSecretKey
import org.pelrador.ElectrumConfig
import org.pelrador.KeychainKind
import org.pelrador.Mnemonic
import org.pelrador.Network
import org.pelrador.Progress
import org.pelrador.SignOptions
import org.pelrador.TransactionDetails
import org.pelrador.TxBuilder
import org.pelrador.Wallet

/**
 * In-memory holder for a live BDK Wallet + Electrum blockchain.
 *
 * Lifecycle:
 *  • [init]  — builds the BIP-84 descriptors from a BIP-39 mnemonic
 *              and stands up the Electrum client.
 *  • [sync]  — pulls balance + transactions from the Electrum server
 *              on Dispatchers.IO.
 *  • [rollReceiveAddress] — derive a new external address.
 *  • [sendTo] — builds + signs + broadcasts a transaction.
 *
 * ### Tor enforcement
 * [init] refuses to enable mainnet unless the SOCKS5 port at 127.0.0.1:9050
 * is reachable (Orbot/Tor daemon running). On Network.TESTNET the proxy is
 * used when reachable, otherwise clearnet; Network.REGTEST never uses a proxy.
 */
object BdkWallet {

    @Volatile private var wallet: Wallet? = null
    @Volatile private var blockchain: Blockchain? = null

    // Observable state — read these from Compose to drive UI.
    var syncState: SyncState by mutableStateOf(SyncState.Idle); private set
    var balance: Balance? by mutableStateOf(null);              private set
    var receiveAddress: String? by mutableStateOf(null);       private set
    var lastError: String? by mutableStateOf(null);             private set
    /** Wall-clock time of the last successful sync; later failed syncs keep it. */
    var lastSyncedAt: Long? by mutableStateOf(null);            private set

    /** True if [lastError] looks like the phone clock is wrong — UI shows a special banner. */
    var lastErrorIsClockProblem: Boolean by mutableStateOf(false); private set

    /** All transactions tracked by the wallet, newest first. Refreshed after a successful sync. */
    var transactions: List<TransactionDetails> by mutableStateOf(emptyList()); private set

    /** True after a successful [init]. False before [init] or after a fatal failure. */
    val isReady: Boolean get() = wallet != null && blockchain != null

    // ── Init ────────────────────────────────────────────────────────────────

    /**
     * Builds the wallet from [seedPhrase] and stands up the Electrum client.
     * Idempotent — second call is a no-op once ready.
     */
    suspend fun init(
        context: Context,
        seedPhrase: String,                         // space-separated BIP-39
        network: Network = NetworkConfig.current.bdkNetwork,
        electrsUrl: String = NetworkConfig.current.electrumUrl,
    ): Unit = withContext(Dispatchers.IO) {
        // An early return means a second call with a different seed, network or URL changes
        // nothing; call close first, as switchNetwork does.
        if (isReady) return@withContext

        runCatching {
            // BIP-84 descriptors derived from the mnemonic.
            val mnemonic = Mnemonic.fromString(seedPhrase)
            val secretKey = DescriptorSecretKey(network, mnemonic, passphrase = "")

            val externalDescriptor = Descriptor.newBip84(
                secretKey,
                KeychainKind.EXTERNAL,
                network,
            )
            val internalDescriptor = Descriptor.newBip84(
                secretKey,
                KeychainKind.INTERNAL,
                network,
            )

            // Memory database: nothing survives process death, and each init starts from an empty
            // wallet that the first sync has to rescan.
            wallet = Wallet(
                externalDescriptor,
                internalDescriptor,
                network,
                DatabaseConfig.Memory,
            )

            // ── Blockchain (Electrum) ─────────────────────────────────────
            val (socksProxy, validateDomain) = networkPolicy(network)

            // stopGap 10 means scanning stops after 10 consecutive unused addresses, so funds sent
            // past that gap are not found.
            blockchain = Blockchain(
                BlockchainConfig.Electrum(
                    ElectrumConfig(
                        url = electrsUrl,
                        socks5 = socksProxy,
                        timeout = 5u,
                        retry = 5u,
                        stopGap = 10uL,
                        validateDomain = validateDomain,
                    )
                )
            )

            // New advances the derivation index on every call, including every successful init.
            receiveAddress = wallet?.getAddress(AddressIndex.New)?.address?.asString()
            lastError = null
        }.onFailure {
            // Both fields are cleared, so isReady turns false and sync, rollReceiveAddress and
            // isOwnAddress do nothing; the error is rethrown so the caller sees it.
            lastError = humanise(it)
            wallet = null
            blockchain = null
            throw it
        }
    }

    // ── Sync ────────────────────────────────────────────────────────────────

    /** Pulls balance + tx state from Electrum. No-op unless ready. */
    suspend fun sync(): Unit = withContext(Dispatchers.IO) {
        val w = wallet ?: return@withContext
        val b = blockchain ?: return@withContext

        // Pre-flight: a device clock before 2025-01-01 (1735689600000ms) makes
        // TLS certificate checks fail, so bail with a clear message.
        val nowMs = System.currentTimeMillis()
        if (nowMs < 1735689600000L) {
            lastError = "Phone clock is set before 2025 — sync won't work reliably until you fix it."
            lastErrorIsClockProblem = true
            syncState = SyncState.Failed
            return@withContext
        }
        // The flag is cleared before syncing so a stale clock banner goes away; humanise sets it
        // again if this sync fails.
        lastErrorIsClockProblem = false
        syncState = SyncState.Syncing

        runCatching {
            w.sync(b, NoOpProgress)
            balance = w.getBalance()
            // Show the last unused address after syncing.
            receiveAddress = w.getAddress(AddressIndex.LastUnused).address.asString()
            // listTransactions(includeRaw: Boolean) — the raw Transaction payload
            // isn't needed for the list view, so include_raw=false.
            transactions = w.listTransactions(false)
                .sortedByDescending { it.confirmationTime?.timestamp?.toLong() ?: Long.MAX_VALUE }
            // Unconfirmed transactions have no confirmationTime and map to Long.MAX_VALUE, so they
            // sort first: an unconfirmed tx, then 1700000100, then 1700000000.
            syncState = SyncState.Synced(System.currentTimeMillis())
            lastSyncedAt = (syncState as SyncState.Synced).atMillis
            lastError = null
            lastErrorIsClockProblem = false
        }.onFailure {
            lastError = humanise(it)
            syncState = SyncState.Failed
        }
    }

    /** Roll the receive address forward. */
    suspend fun rollReceiveAddress(): Unit = withContext(Dispatchers.IO) {
        val w = wallet ?: return@withContext
        // On failure the previous address is kept rather than nulled.
        receiveAddress = runCatching {
            w.getAddress(AddressIndex.New).address.asString()
        }.onFailure { lastError = humanise(it) }.getOrNull() ?: receiveAddress
    }

    // ── Address validation helpers ──────────────────────────────────────────

    /**
     * Parses a Bitcoin address and confirms it's for the given network.
     * Returns [AddressCheck.Malformed] if it can't be parsed,
     * [AddressCheck.WrongNetwork] on a network mismatch.
     */
    fun validateAddress(addressStr: String, network: Network = NetworkConfig.current.bdkNetwork): AddressCheck {
        return runCatching {
            val addr = Address(addressStr.trim(), network)
            // Any parse failure, including an address for a different encoding, becomes Malformed;
            // only a parsed address can be WrongNetwork.
            if (addr.isValidForNetwork(network)) AddressCheck.Valid
            else AddressCheck.WrongNetwork
        }.getOrElse { AddressCheck.Malformed }
    }

    /** True if [addressStr] is one of the wallet's own scripts on the current chain.
     *  Wraps Address → scriptPubkey() → Wallet.isMine(Script). */
    fun isOwnAddress(addressStr: String): Boolean {
        val w = wallet ?: return false
        return runCatching {
            val addr = Address(addressStr.trim(), NetworkConfig.current.bdkNetwork)
            w.isMine(addr.scriptPubkey())
        }.getOrDefault(false)
    }

    // ── Send ────────────────────────────────────────────────────────────────

    /** Build, sign, and broadcast a single-recipient transaction.
     *  Returns the broadcast txid as a hex string. Throws on any error.
     *
     *  Signature: `TxBuilder().addRecipient(script, amountSats).feeRate(satPerVB).finish(wallet)`.
     *  We pass the receiver's scriptPubkey. We enable RBF unconditionally. */
    suspend fun sendTo(addressStr: String, amountSats: ULong, feeRateSatPerVb: Float): String =
        withContext(Dispatchers.IO) {
            val w = wallet ?: error("Wallet not initialised")
            val b = blockchain ?: error("Blockchain not initialised")

            // Parsed against the wallet's own network, so a mismatched address throws here before
            // any PSBT is built.
            val destination = Address(addressStr.trim(), w.network())
            val psbt = TxBuilder()
                .addRecipient(destination.scriptPubkey(), amountSats)
                .feeRate(feeRateSatPerVb)
                .enableRbf()
                .finish(w)

            val signed = w.sign(
                psbt.psbt,
                SignOptions(
                    trustWitnessUtxo = false,
                    assumeHeight = null,
                    allowAllSighashes = false,
                    removePartialSigs = true,
                    tryFinalize = true,
                    signWithTapInternalKey = true,
                    allowGrinding = true,
                ),
            )
            // sign reports whether the PSBT was finalised; extracting from an unfinalised one
            // would give a transaction without witnesses.
            check(signed) { "PSBT didn't finalise — wallet missing a signer." }

            val tx = psbt.psbt.extractTx()
            val txid = tx.txid()
            // The txid is taken before broadcasting; if broadcast throws, no txid is returned.
            b.broadcast(tx)

            // Follow-up sync to absorb the new output locally.
            runCatching {
                // A failed follow-up sync is swallowed, because the broadcast has already
                // happened; balance and list may lag until the next sync.
                w.sync(b, NoOpProgress)
                balance = w.getBalance()
                transactions = w.listTransactions(false).sortedByDescending {
                    it.confirmationTime?.timestamp?.toLong() ?: Long.MAX_VALUE
                }
            }

            txid
        }

    // ── RBF ─────────────────────────────────────────────────────────────────

    /** Replace an existing unconfirmed tx with a higher-fee version. */
    suspend fun bumpFee(originalTxid: String, newFeeRateSatPerVb: Float): String =
        withContext(Dispatchers.IO) {
            val w = wallet ?: error("Wallet not initialised")
            val b = blockchain ?: error("Blockchain not initialised")

            // originalTxid must be a wallet transaction that is still unconfirmed and signals RBF;
            // the replacement must pay a higher fee under BIP 125 rules.
            val bumpBuilder = BumpFeeTxBuilder(originalTxid, newFeeRateSatPerVb)
                .enableRbf()
                .finish(w)

            val signed = w.sign(
                bumpBuilder,
                SignOptions(
                    trustWitnessUtxo = false,
                    assumeHeight = null,
                    allowAllSighashes = false,
                    removePartialSigs = true,
                    tryFinalize = true,
                    signWithTapInternalKey = true,
                    allowGrinding = true,
                ),
            )
            check(signed) { "Couldn't finalize the replacement PSBT." }

            val tx = bumpBuilder.extractTx()
            // The replacement has its own txid, different from originalTxid; callers tracking the
            // old one must switch.
            val newTxid = tx.txid()
            b.broadcast(tx)

            runCatching {
                w.sync(b, NoOpProgress)
                balance = w.getBalance()
                transactions = w.listTransactions(false).sortedByDescending {
                    it.confirmationTime?.timestamp?.toLong() ?: Long.MAX_VALUE
                }
            }

            newTxid
        }

    // ── Switch network ──────────────────────────────────────────────────────

    /** Tears down the current wallet + rebuilds on [target] with the seed from [OnboardingSession]. */
    suspend fun switchNetwork(context: Context, target: NetworkConfig.Net) {
        // Without seed words in the session this returns before close, leaving the current wallet
        // untouched.
        val s = OnboardingSession.seedWords?.joinToString(" ") ?: return
        // close must come before init, because init is a no-op while ready; the config is set
        // before reading network and URL back from it.
        close()
        NetworkConfig.set(context, target)
        val (network, url) = NetworkConfig.current.bdkNetwork to NetworkConfig.current.electrumUrl
        init(context, s, network, url)
        sync()
    }

    /**
     * After this, isReady is false: sync and rollReceiveAddress do nothing, and sendTo and bumpFee
     * throw.
     */
    fun close() {
        wallet = null
        blockchain = null
        balance = null
        receiveAddress = null
        syncState = SyncState.Idle
        lastError = null
        lastSyncedAt = null
        transactions = emptyList()
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /**
     * SOCKS5 proxy and TLS domain validation per network:
     *   • mainnet → SOCKS5 proxy via Orbot (required), validate=true
     *   • testnet → Orbot when available, clearnet otherwise; validate=true
     *   • regtest → no proxy AND no TLS validation (local dev server)
     */
    private fun networkPolicy(network: Network): Pair<String?, Boolean> = when (network) {
        Network.REGTEST -> null to false
        Network.TESTNET -> {
            val orbot = if (orbotReachable()) "127.0.0.1:9050" else null
            orbot to true
        }
        // Throwing here happens inside init's runCatching, so the wallet built just before is
        // discarded too.
        Network.BITCOIN -> run {
            if (!orbotReachable()) {
                throw IllegalStateException(
                    "Mainnet requires Tor. Start Orbot (SOCKS5 on 127.0.0.1:9050)."
                )
            }
            "127.0.0.1:9050" to true
        }
        else -> null to false
    }

    private fun orbotReachable(): Boolean {
        // Probe the local SOCKS5 port with a 500 ms connect timeout.
        return runCatching {
            // Only a TCP connect is made; no SOCKS handshake checks what is listening.
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", 9050), 500) }
        }.isSuccess
    }

    private fun humanise(t: Throwable): String {
        // With no message there is nothing to classify, so the clock flag is cleared.
        val msg = t.message ?: run { lastErrorIsClockProblem = false; return "Something went wrong." }
        val lower = msg.lowercase()

        // ── Clock-related TLS errors (the most confusing failure mode) ──────
        val isClockTlsError = lower.contains("certificate is not yet valid") ||
                              lower.contains("certificate not yet valid") ||
                              lower.contains("certificate has expired") ||
                              lower.contains("certificate expired") ||
                              lower.contains("notbefore") ||
                              lower.contains("notafter") ||
                              lower.contains("clock") ||
                              ((lower.contains("tls") || lower.contains("certificate")) &&
                                  lower.contains("handshake"))
        // The flag is set before the checks below, so a clock error that also mentions a timeout
        // shows the timeout text while the banner still appears.
        lastErrorIsClockProblem = isClockTlsError

        // Network reachability.
        if (lower.contains("network is unreachable") ||
            lower.contains("no address associated") ||
            lower.contains("unreachable")) {
            return "Network unreachable. Will retry on next sync."
        }
        if (lower.contains("connection abort") || lower.contains("connection refused")) {
            return "Sync node refused the connection."
        }
        if (lower.contains("timeout") || lower.contains("timed out")) {
            return "Sync node didn't respond in time."
        }

        // This comes after the reachability and timeout checks, and before the generic TLS check,
        // so clock-specific text wins over "TLS handshake failed".
        if (isClockTlsError) {
            // Message stays short.
            return "Phone clock is off. Tap the warning to fix."
        }
        if (lower.contains("tls") || lower.contains("certificate") || lower.contains("ssl")) {
            return "TLS handshake failed."
        }
        if (lower.contains("insufficientfunds") || lower.contains("insufficient funds")) {
            return "Not enough Bitcoin to cover this amount + fee."
        }
        // Fallback: the raw first line, capped at 140 characters so the UI stays short.
        return msg.lineSequence().firstOrNull()?.take(140) ?: "Sync failed."
    }

    /** No-op progress hook. */
    private object NoOpProgress : Progress {
        /**
         * sync requires a Progress; updates are ignored.
         */
        override fun update(progress: Float, message: String?) { /* no-op */ }
    }
}
