// Stand-in for the wallet of the native wallet library's Kotlin binding (a BIP-84 P2WPKH wallet
// kept in memory, synced over Electrum, building, signing and fee-bumping transactions): a small
// working replacement doing the work with bitcoinj.
package org.pelrador

import kotlin.math.ceil
import org.bitcoinj.base.Coin
import org.bitcoinj.base.SegwitAddress
import org.bitcoinj.base.Sha256Hash
import org.bitcoinj.base.internal.ByteUtils
import org.bitcoinj.core.TransactionInput
import org.bitcoinj.core.TransactionOutPoint
import org.bitcoinj.core.TransactionWitness
import org.bitcoinj.crypto.ChildNumber
import org.bitcoinj.crypto.DeterministicKey
import org.bitcoinj.crypto.HDKeyDerivation
import org.bitcoinj.script.ScriptBuilder
import org.bitcoinj.core.Transaction as BjTransaction
import org.bitcoinj.script.Script as BjScript

internal const val RBF_SEQUENCE = 0xFFFFFFFDL
private const val FINAL_SEQUENCE = 0xFFFFFFFEL
private const val COINBASE_MATURITY = 100

/** An output being spent: its value and scriptPubKey. */
internal class Prevout(val value: Long, val script: ByteArray)

/** A transaction of the wallet as the last sync saw it; height 0 means the mempool. */
private class WalletTx(val tx: BjTransaction, val height: Int)

private class Utxo(val txid: Sha256Hash, val index: Int, val out: Prevout, val height: Int, val coinbase: Boolean, val trusted: Boolean)

private fun hex(b: ByteArray): String = ByteUtils.formatHex(b)

/** Dust threshold at 3 sat/vB, counting the output and the input that would spend it. */
private fun dust(s: ByteArray): Long {
    val witness = s.size in 4..42 && (s[0].toInt() == 0 || s[0].toInt() in 0x51..0x60) && s[1].toInt() == s.size - 2
    return 3L * (9 + s.size + if (witness) 67 else 148)
}

class Wallet(descriptor: Descriptor, changeDescriptor: Descriptor, private val network: Network, databaseConfig: DatabaseConfig) {
    private val chains = arrayOf(descriptor.chain, changeDescriptor.chain)
    private val keys = Array(2) { ArrayList<DeterministicKey>() }
    private val owned = HashMap<String, Pair<Int, Int>>() // script hex -> (keychain, index)
    private val lastUsed = intArrayOf(-1, -1)
    private var nextExternal = 0
    private val txCache = HashMap<Sha256Hash, BjTransaction>()
    private var walletTxs = mapOf<Sha256Hash, WalletTx>()
    private val blockTimes = HashMap<Int, Long>()
    private var tip = 0
    private val syncLock = Any()

    fun network(): Network = network

    @Synchronized
    private fun key(kc: Int, i: Int): DeterministicKey {
        val list = keys[kc]
        while (list.size <= i) {
            val k = HDKeyDerivation.deriveChildKey(chains[kc], ChildNumber(list.size, false))
            owned[hex(ScriptBuilder.createP2WPKHOutputScript(k).program())] = kc to list.size
            list.add(k)
        }
        return list[i]
    }

    private fun script(kc: Int, i: Int): ByteArray = ScriptBuilder.createP2WPKHOutputScript(key(kc, i)).program()
    private fun isOurs(script: ByteArray) = owned.containsKey(hex(script))

    @Synchronized
    fun getAddress(addressIndex: AddressIndex): AddressInfo {
        val i = when (addressIndex) {
            AddressIndex.New -> nextExternal++
            AddressIndex.LastUnused -> if (nextExternal > 0 && lastUsed[0] < nextExternal - 1) nextExternal - 1 else nextExternal++
        }
        val addr = SegwitAddress.fromHash(network.bj, key(0, i).pubKeyHash).toString()
        return AddressInfo(i.toUInt(), Address(addr, network), KeychainKind.EXTERNAL)
    }

    @Synchronized
    fun isMine(script: Script): Boolean = isOurs(script.bytes)

    /** Scans both keychains until stopGap unused scripts, then fetches the transactions, their parents and block times. */
    fun sync(blockchain: Blockchain, progress: Progress?) {
        val backend = blockchain.callWithPointer { Handles.get<ElectrumBackend>(it) }
        val gap = backend.config.stopGap.toInt().coerceAtLeast(1)
        synchronized(syncLock) {
            backend.session { c ->
                val tipNow = c.call("blockchain.headers.subscribe").obj("height").num().toInt()
                val history = HashMap<Sha256Hash, Int>()
                val used = intArrayOf(-1, -1)
                for (kc in 0..1) {
                    val mustScan = synchronized(this) { if (kc == 0) nextExternal - 1 else lastUsed[1] + 1 }
                    var i = 0
                    var unused = 0
                    scan@ while (true) {
                        val batch = c.batch((i until i + gap).map {
                            "blockchain.scripthash.get_history" to listOf(hex(ByteUtils.reverseBytes(Sha256Hash.hash(script(kc, it)))))
                        })
                        for (entries in batch) {
                            if ((entries as List<*>).isEmpty()) unused++ else {
                                unused = 0
                                used[kc] = i
                                for (e in entries) history[Sha256Hash.wrap(e.obj("tx_hash") as String)] = e.obj("height").num().toInt().coerceAtLeast(0)
                            }
                            i++
                            if (unused >= gap && i > mustScan) break@scan
                        }
                    }
                    progress?.update(30f * (kc + 1), null)
                }
                fetchTxs(c, history.keys)
                fetchTxs(c, synchronized(this) {
                    history.keys.flatMap { id -> txCache.getValue(id).inputs.filter { !it.isCoinBase }.map { it.outpoint.hash() } }
                })
                progress?.update(90f, null)
                val heights = synchronized(this) { history.values.filter { it > 0 && it !in blockTimes }.distinct() }
                val headers = c.batch(heights.map { "blockchain.block.header" to listOf(it) })
                synchronized(this) {
                    heights.zip(headers).forEach { (h, hexHeader) -> blockTimes[h] = headerTime(hexHeader as String) }
                    tip = tipNow
                    walletTxs = history.mapValues { (id, h) -> WalletTx(txCache.getValue(id), h) }
                    used.copyInto(lastUsed)
                    nextExternal = maxOf(nextExternal, used[0] + 1)
                }
            }
        }
        progress?.update(100f, null)
    }

    private fun fetchTxs(c: ElectrumClient, ids: Collection<Sha256Hash>) {
        val missing = synchronized(this) { ids.distinct().filter { it !in txCache } }
        val raw = c.batch(missing.map { "blockchain.transaction.get" to listOf(it.toString()) })
        synchronized(this) { missing.zip(raw).forEach { (id, hexTx) -> txCache[id] = parseTx(hexTx) } }
    }

    private fun prevout(input: TransactionInput): Prevout? = txCache[input.outpoint.hash()]
        ?.outputs?.getOrNull(input.outpoint.index().toInt())?.let { Prevout(it.value.value, it.scriptBytes) }

    private fun utxos(): List<Utxo> {
        val spent = walletTxs.values.flatMap { w -> w.tx.inputs.map { it.outpoint.hash() to it.outpoint.index().toInt() } }.toSet()
        return walletTxs.flatMap { (id, w) ->
            val trusted = w.tx.inputs.any { i -> prevout(i)?.let { isOurs(it.script) } == true }
            w.tx.outputs.withIndex().filter { (n, o) -> isOurs(o.scriptBytes) && (id to n) !in spent }
                .map { (n, o) -> Utxo(id, n, Prevout(o.value.value, o.scriptBytes), w.height, w.tx.isCoinBase, trusted) }
        }
    }

    private fun Utxo.immature() = coinbase && (height == 0 || tip - height + 1 < COINBASE_MATURITY)

    @Synchronized
    fun getBalance(): Balance {
        val sums = LongArray(4) // immature, trusted pending, untrusted pending, confirmed
        for (u in utxos()) sums[when { u.immature() -> 0; u.height > 0 -> 3; u.trusted -> 1; else -> 2 }] += u.out.value
        return Balance(sums[0].toULong(), sums[1].toULong(), sums[2].toULong(), sums[3].toULong())
    }

    /**
     * includeRaw is ignored, and these details never carry the raw transaction, whereas the
     * library's transaction details include it when includeRaw is true.
     */
    @Synchronized
    fun listTransactions(includeRaw: Boolean): List<TransactionDetails> = walletTxs.map { (id, w) ->
        val ins = w.tx.inputs.map { if (it.isCoinBase) null else prevout(it) }
        val received = w.tx.outputs.filter { isOurs(it.scriptBytes) }.sumOf { it.value.value }
        val sent = ins.filterNotNull().filter { isOurs(it.script) }.sumOf { it.value }
        val fee = if (w.tx.isCoinBase || null in ins) null else ins.sumOf { it!!.value } - w.tx.outputSum.value
        val time = if (w.height > 0) BlockTime(w.height.toUInt(), (blockTimes[w.height] ?: 0L).toULong()) else null
        TransactionDetails(id.toString(), received.toULong(), sent.toULong(), fee?.toULong(), time)
    }

    /** Adds P2WPKH signatures for the inputs the wallet owns; true when every input is signed. */
    @Synchronized
    fun sign(psbt: PartiallySignedTransaction, signOptions: SignOptions?): Boolean {
        val tx = psbt.tx
        for ((i, p) in psbt.spent.withIndex()) {
            val input = tx.getInput(i.toLong())
            if (input.hasWitness()) continue
            val (kc, index) = owned[hex(p.script)] ?: continue
            val k = key(kc, index)
            val sig = tx.calculateWitnessSignature(i, k, ScriptBuilder.createP2PKHOutputScript(k), Coin.valueOf(p.value), BjTransaction.SigHash.ALL, false)
            tx.replaceInput(i, input.withWitness(TransactionWitness.redeemP2WPKH(sig, k)))
        }
        // Of the sign options only tryFinalize is read, and it only changes the return value,
        // because witnesses are written in place either way. The library's signer also honours the
        // other options, such as trusting witness UTXOs or removing partial signatures.
        return signOptions?.tryFinalize != false && tx.inputs.all { it.hasWitness() }
    }

    /**
     * Picks coins (after [fixed]) until they pay [outputs] and the fee at [rate] sat/vB (at least
     * [origFee] plus 1 sat/vB when replacing); change above dust goes to [changeScript] or the next
     * internal address.
     */
    @Synchronized
    private fun build(fixed: List<Utxo>, outputs: List<Pair<ByteArray, Long>>, changeScript: ByteArray?, rate: Float,
                      origFee: Long, sequence: Long, exclude: Sha256Hash?): PartiallySignedTransaction {
        for ((s, v) in outputs) if (v < dust(s)) throw BdkException.OutputBelowDustLimit("Output below the dust limit: $v sat")
        val change = changeScript ?: script(1, lastUsed[1] + 1)
        // Coins are picked largest-first, with confirmed ones ahead of mempool ones. The library's
        // default coin selection is branch-and-bound instead.
        val pool = utxos().filter { !it.immature() && (it.height > 0 || it.trusted) && it.txid != exclude }
            .sortedWith(compareBy<Utxo> { it.height == 0 }.thenByDescending { it.out.value })
        val outSum = outputs.sumOf { it.second }
        val outBytes = outputs.sumOf { 9 + it.first.size }
        fun fee(inputs: Int, withChange: Boolean): Long {
            val vsize = (42 + 272 * inputs + 4 * (outBytes + if (withChange) 9 + change.size else 0) + 3) / 4
            return maxOf(ceil(rate.coerceAtLeast(1f).toDouble() * vsize).toLong(), if (origFee > 0) origFee + vsize else 0)
        }
        val chosen = fixed.toMutableList()
        var next = 0
        while (true) {
            val rest = chosen.sumOf { it.out.value } - outSum
            val changeValue = rest - fee(chosen.size, true)
            val outs = when {
                chosen.isEmpty() -> null
                changeValue >= dust(change) -> outputs + (change to changeValue)
                rest >= fee(chosen.size, false) -> outputs
                else -> null
            }
            if (outs != null) {
                val tx = BjTransaction()
                tx.setVersion(2)
                for (u in chosen) tx.addInput(TransactionInput(tx, ByteArray(0), TransactionOutPoint(u.index.toLong(), u.txid),
                    sequence, Coin.valueOf(u.out.value), TransactionWitness.EMPTY))
                for ((s, v) in outs) tx.addOutput(Coin.valueOf(v), BjScript.parse(s))
                return PartiallySignedTransaction(tx, chosen.map { it.out })
            }
            if (next >= pool.size) {
                val have = (fixed + pool).sumOf { it.out.value }
                throw BdkException.InsufficientFunds(
                    "Insufficient funds: ${outSum + fee(chosen.size, false)} sat needed (amount + fee), $have sat spendable")
            }
            chosen += pool[next++]
        }
    }

    internal fun buildNew(recipients: List<Pair<ByteArray, Long>>, rate: Float, sequence: Long): PartiallySignedTransaction {
        if (recipients.isEmpty()) throw BdkException.Generic("No recipients")
        return build(emptyList(), recipients, null, rate, 0, sequence, null)
    }

    /** Rebuilds an unconfirmed RBF transaction of the wallet at a higher fee rate. */
    @Synchronized
    internal fun bumpFee(spec: BumpSpec): PartiallySignedTransaction {
        val id = runCatching { Sha256Hash.wrap(spec.txid) }.getOrNull()
        val w = id?.let { walletTxs[it] } ?: throw BdkException.TransactionNotFound("Transaction not found: ${spec.txid}")
        if (w.height > 0) throw BdkException.TransactionConfirmed("Transaction already confirmed: ${spec.txid}")
        if (w.tx.inputs.none { it.sequenceNumber < FINAL_SEQUENCE })
            throw BdkException.IrreplaceableTransaction("Transaction doesn't signal replace-by-fee: ${spec.txid}")
        val fixed = w.tx.inputs.map { input ->
            val p = prevout(input)?.takeIf { isOurs(it.script) }
                ?: throw BdkException.Generic("Transaction spends coins the wallet doesn't own")
            Utxo(input.outpoint.hash(), input.outpoint.index().toInt(), p, 0, false, true)
        }
        val origFee = fixed.sumOf { it.out.value } - w.tx.outputSum.value
        val origRate = origFee.toDouble() / w.tx.vsize
        if (spec.rate <= origRate) throw BdkException.FeeRateTooLow("Fee rate too low: must be above %.2f sat/vB".format(origRate))
        val change = spec.shrink ?: w.tx.outputs.firstOrNull { owned[hex(it.scriptBytes)]?.first == 1 }?.scriptBytes
        val outs = w.tx.outputs.map { it.scriptBytes to it.value.value }.toMutableList()
        val ci = if (change == null) -1 else outs.indexOfFirst { it.first.contentEquals(change) }
        if (ci >= 0) outs.removeAt(ci) else if (spec.shrink != null) throw BdkException.Generic("No output pays the script to shrink")
        return build(fixed, outs, change, spec.rate, origFee, spec.sequence ?: FINAL_SEQUENCE, id)
    }
}

class TxBuilderResult internal constructor(val psbt: PartiallySignedTransaction)

/**
 * Only recipients, a fee rate and RBF signalling can be set here. The library's builder also
 * offers choices such as picking or excluding UTXOs and draining to an address.
 */
class TxBuilder private constructor(private val recipients: List<Pair<ByteArray, Long>>, private val rate: Float, private val sequence: Long) {
    constructor() : this(emptyList(), 1f, FINAL_SEQUENCE)

    fun addRecipient(script: Script, amount: ULong) = TxBuilder(recipients + (script.bytes to amount.toLong()), rate, sequence)
    fun feeRate(satPerVbyte: Float) = TxBuilder(recipients, satPerVbyte, sequence)
    fun enableRbf() = TxBuilder(recipients, rate, RBF_SEQUENCE)
    fun finish(wallet: Wallet): TxBuilderResult = TxBuilderResult(wallet.buildNew(recipients, rate, sequence))
}
