// Stand-in for the Electrum server (ssl://electrum.blockstream.info:60002 on testnet): JSON-RPC 2.0 over
// newline-delimited TCP or TLS, over an in-memory testnet chain of real 80-byte headers (prev-hash linked,
// true merkle roots, easy proof of work), with a mempool, a script-hash index and checked broadcasts.
// Test-only extra calls: "standin.mine_to_address" [n, address] and "standin.mine" [n].
package standin

import java.io.IOException
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ServerSocketFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.bitcoinj.base.AddressParser
import org.bitcoinj.base.BitcoinNetwork
import org.bitcoinj.base.Coin
import org.bitcoinj.base.Sha256Hash
import org.bitcoinj.base.internal.ByteUtils
import org.bitcoinj.core.Transaction
import org.bitcoinj.core.TransactionOutput
import org.bitcoinj.crypto.ECKey
import org.bitcoinj.crypto.TransactionSignature
import org.bitcoinj.crypto.internal.CryptoUtils
import org.bitcoinj.script.Script
import org.bitcoinj.script.ScriptBuilder
import org.bitcoinj.script.ScriptOpCodes
import org.bitcoinj.script.ScriptPattern
import org.pelrador.Json

class ElectrumServer {
    class RpcError(val code: Int, message: String) : Exception(message)

    private class Block(val header: ByteArray, val hash: Sha256Hash, val time: Long)
    private class Confirmed(val tx: Transaction, val height: Int, val pos: Int)

    private val blocks = ArrayList<Block>()
    private val confirmed = HashMap<Sha256Hash, Confirmed>()
    private val spent = HashMap<String, Sha256Hash>()                      // outpoint -> confirmed spender
    private val index = HashMap<String, LinkedHashSet<Sha256Hash>>()       // scripthash -> confirmed txids
    private val mempool = LinkedHashMap<Sha256Hash, Transaction>()         // insertion order is topological
    private val memFee = HashMap<Sha256Hash, Long>()
    private val memSpent = HashMap<String, Sha256Hash>()                   // outpoint -> mempool spender
    private val listeners = CopyOnWriteArrayList<ServerSocket>()
    private val conns = ConcurrentHashMap.newKeySet<Socket>()

    /**
     * Block 0 is mined at start-up, so its hash and every later header differ from the real
     * testnet chain. All blocks use one fixed easy target with no difficulty retargeting.
     */
    init { mine(1) } // genesis, height 0

    val height: Int @Synchronized get() = blocks.size - 1

    // ---------------------------------------------------------------- network

    /** Listens on 127.0.0.1:[port] (0 = any), over TLS when [ssl] is given; returns the bound port. May be called for several ports. */
    fun start(port: Int, ssl: SSLContext?): Int {
        val ss = (ssl?.serverSocketFactory ?: ServerSocketFactory.getDefault())
            .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        listeners += ss
        thread(isDaemon = true, name = "standin-electrum-accept") {
            while (!ss.isClosed) {
                val s = try { ss.accept() } catch (e: IOException) { break }
                conns += s
                thread(isDaemon = true, name = "standin-electrum-conn") { serve(s) }
            }
        }
        return ss.localPort
    }

    fun stop() {
        listeners.forEach { runCatching { it.close() } }; listeners.clear()
        conns.forEach { runCatching { it.close() } }; conns.clear()
    }

    private fun serve(s: Socket) {
        try {
            s.use {
                val r = s.getInputStream().bufferedReader()
                val w = s.getOutputStream().bufferedWriter()
                while (true) {
                    val line = r.readLine() ?: break
                    if (line.isBlank()) continue
                    w.write(handle(line)); w.write("\n"); w.flush()
                }
            }
        } catch (_: IOException) {
        } finally { conns -= s }
    }

    /** One JSON-RPC request line (or batch) in, one response line out. */
    fun handle(line: String): String {
        val req = try { Json.parse(line) } catch (e: Exception) {
            return Json.write(reply(null, null, RpcError(-32700, "parse error")))
        }
        return Json.write(if (req is List<*>) req.map { one(it) } else one(req))
    }

    private fun one(r: Any?): Map<String, Any?> {
        val m = r as? Map<*, *> ?: return reply(null, null, RpcError(-32600, "invalid request"))
        return try {
            reply(m["id"], call(m["method"] as? String ?: "", m["params"] as? List<*> ?: emptyList<Any?>()), null)
        } catch (e: RpcError) { reply(m["id"], null, e) } catch (e: Exception) { reply(m["id"], null, RpcError(-32602, "invalid params: $e")) }
    }

    private fun reply(id: Any?, result: Any?, err: RpcError?): Map<String, Any?> =
        if (err == null) mapOf("jsonrpc" to "2.0", "id" to id, "result" to result)
        else mapOf("jsonrpc" to "2.0", "id" to id, "error" to mapOf("code" to err.code, "message" to err.message))

    /**
     * Unlike a real Electrum server, server.version sends the same pair whatever the client asks
     * for, and headers.subscribe registers nothing, so notifications are never pushed. The
     * cp_height argument of block.header and verbose of transaction.get are ignored, and fee
     * estimates are fixed tiers. get_history gives every mempool entry height 0 and no fee, never
     * -1 for unconfirmed parents. Methods such as scripthash.subscribe answer unknown method.
     */
    private fun call(method: String, p: List<*>): Any? {
        fun int(i: Int) = (p[i] as Number).toInt()
        fun str(i: Int) = p[i] as String
        return when (method) {
            "server.version" -> listOf("standin", "1.4")
            "server.ping" -> null
            "server.banner" -> "standin Electrum server"
            "blockchain.headers.subscribe" -> synchronized(this) { mapOf("height" to height, "hex" to hex(blocks.last().header)) }
            "blockchain.block.header" -> synchronized(this) { hex(blocks.getOrNull(int(0))?.header ?: fail("height out of range")) }
            "blockchain.block.headers" -> synchronized(this) {
                val hs = blocks.drop(int(0)).take(minOf(int(1), 2016))
                mapOf("count" to hs.size, "hex" to hs.joinToString("") { hex(it.header) }, "max" to 2016)
            }
            "blockchain.scripthash.get_history" -> history(str(0)).map { (id, h) -> mapOf("tx_hash" to id.toString(), "height" to h) }
            "blockchain.scripthash.get_balance" -> balance(str(0))
            "blockchain.scripthash.listunspent" -> unspent(str(0)).map { (o, h) ->
                mapOf("tx_hash" to o.parentTransactionHash.toString(), "tx_pos" to o.index, "height" to h, "value" to o.value.value)
            }
            "blockchain.transaction.get" -> synchronized(this) { hex(txOf(Sha256Hash.wrap(str(0)))?.serialize() ?: fail("no such transaction")) }
            "blockchain.transaction.broadcast" -> broadcast(str(0))
            "blockchain.estimatefee" -> when { p.isEmpty() || int(0) <= 1 -> 0.0002; int(0) <= 3 -> 0.0001; else -> 0.00005 }
            "blockchain.relayfee" -> 0.00001
            "standin.mine_to_address" -> mineTo(str(1), int(0))
            "standin.mine" -> mine(int(0))
            else -> throw RpcError(-32601, "unknown method $method")
        }
    }

    // ---------------------------------------------------------------- chain

    private fun fail(msg: String): Nothing = throw RpcError(1, msg)
    private fun hex(b: ByteArray) = ByteUtils.formatHex(b)
    private fun op(h: Sha256Hash, i: Long) = "$h:$i"
    private fun txOf(id: Sha256Hash): Transaction? = confirmed[id]?.tx ?: mempool[id]
    private fun prevOut(tx: Transaction, i: Int) = tx.getInput(i.toLong()).outpoint.let { txOf(it.hash())?.outputs?.getOrNull(it.index().toInt()) }
    private fun isSpent(o: TransactionOutput) = op(o.parentTransactionHash!!, o.index.toLong()).let { it in spent || it in memSpent }

    /** Electrum script hash: sha256 of the output script, byte-reversed, as hex. */
    fun scripthash(script: ByteArray): String = hex(Sha256Hash.hash(script).reversedArray())

    private fun scripthashes(tx: Transaction): Set<String> =
        (tx.outputs.map { scripthash(it.scriptBytes) } +
            if (tx.isCoinBase) emptyList() else tx.inputs.indices.mapNotNull { i -> prevOut(tx, i)?.let { scripthash(it.scriptBytes) } }).toSet()

    /** (txid, height) for a script hash: confirmed ones by height, then the mempool's with height 0. */
    @Synchronized
    private fun history(sh: String): List<Pair<Sha256Hash, Int>> =
        index[sh].orEmpty().map { confirmed[it]!! }.sortedWith(compareBy({ it.height }, { it.pos })).map { it.tx.txId to it.height } +
            mempool.values.filter { sh in scripthashes(it) }.map { it.txId to 0 }

    @Synchronized
    private fun outputs(sh: String): List<Pair<TransactionOutput, Int>> = history(sh).flatMap { (id, h) ->
        txOf(id)!!.outputs.filter { scripthash(it.scriptBytes) == sh }.map { it to h }
    }

    @Synchronized
    private fun unspent(sh: String) = outputs(sh).filter { !isSpent(it.first) }

    @Synchronized
    private fun balance(sh: String): Map<String, Long> {
        val outs = outputs(sh)
        val conf = outs.filter { it.second > 0 && op(it.first.parentTransactionHash!!, it.first.index.toLong()) !in spent }.sumOf { it.first.value.value }
        val after = outs.filter { !isSpent(it.first) }.sumOf { it.first.value.value }
        return mapOf("confirmed" to conf, "unconfirmed" to after - conf)
    }

    /** Mines [n] blocks paying their coinbase to [address] (any network's address form); returns the block hashes. */
    fun mineTo(address: String, n: Int): List<String> =
        mine(n, ScriptBuilder.createOutputScript(AddressParser.getDefault().parseAddress(address)))

    /** Mines [n] blocks paying their coinbase to an anyone-can-spend OP_TRUE script; returns the block hashes. */
    fun mine(n: Int): List<String> = mine(n, ScriptBuilder().op(ScriptOpCodes.OP_TRUE).build())

    /**
     * Every mempool transaction goes into the next block, with no size or weight limit as real
     * blocks have.
     */
    @Synchronized
    private fun mine(n: Int, payTo: Script): List<String> = (1..n).map {
        val h = blocks.size
        val cb = Transaction.coinbase(ScriptBuilder().number(h.toLong()).data("standin".toByteArray()).build().program())
        cb.addOutput(Coin.valueOf((50_0000_0000L shr (h / 210_000)) + memFee.values.sum()), payTo)
        val txs = listOf(cb) + mempool.values
        val prev = blocks.lastOrNull()
        val time = maxOf(System.currentTimeMillis() / 1000, prev?.time ?: 0)
        var nonce = 0L
        var header: ByteArray
        do header = header(prev?.hash ?: Sha256Hash.ZERO_HASH, merkleRoot(txs.map { it.txId }), time, nonce++)
        while (Sha256Hash.wrapReversed(Sha256Hash.hashTwice(header)).toBigInteger() > TARGET)
        val block = Block(header, Sha256Hash.wrapReversed(Sha256Hash.hashTwice(header)), time)
        blocks += block
        txs.forEachIndexed { pos, tx ->
            if (!tx.isCoinBase) tx.inputs.forEach { spent[op(it.outpoint.hash(), it.outpoint.index())] = tx.txId }
            scripthashes(tx).forEach { index.getOrPut(it) { LinkedHashSet() } += tx.txId }
            confirmed[tx.txId] = Confirmed(tx, h, pos)
        }
        mempool.clear(); memFee.clear(); memSpent.clear()
        block.hash.toString()
    }

    private fun header(prev: Sha256Hash, merkle: Sha256Hash, time: Long, nonce: Long): ByteArray =
        ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN).putInt(0x20000000).put(prev.serialize()).put(merkle.serialize())
            .putInt(time.toInt()).putInt(BITS.toInt()).putInt(nonce.toInt()).array()

    private fun merkleRoot(ids: List<Sha256Hash>): Sha256Hash {
        var level = ids.map { it.serialize() }
        while (level.size > 1) level = level.chunked(2).map { Sha256Hash.hashTwice(it[0], it.getOrElse(1) { _ -> it[0] }) }
        return Sha256Hash.wrapReversed(level[0])
    }

    // ---------------------------------------------------------------- broadcast

    /** Checks a raw transaction and puts it in the mempool; returns its txid or throws [RpcError] (code 1). */
    @Synchronized
    fun broadcast(rawHex: String): String {
        val tx = try {
            Transaction.read(ByteBuffer.wrap(ByteUtils.parseHex(rawHex))).also { Transaction.verify(BitcoinNetwork.TESTNET, it) }
        } catch (e: Exception) { fail("TX decode failed: ${e.message}") }
        val id = tx.txId
        if (id in mempool) return id.toString()
        if (id in confirmed) fail("Transaction already in block chain")
        if (tx.isCoinBase) fail("coinbase")
        val conflicts = LinkedHashSet<Sha256Hash>()
        var inSum = 0L
        tx.inputs.forEachIndexed { i, input ->
            val key = op(input.outpoint.hash(), input.outpoint.index())
            val out = prevOut(tx, i) ?: fail("bad-txns-inputs-missingorspent")
            if (key in spent) fail("bad-txns-inputs-missingorspent")
            memSpent[key]?.let { conflicts += it }
            val c = confirmed[input.outpoint.hash()]
            if (c != null && c.tx.isCoinBase && height + 1 - c.height < COINBASE_MATURITY) fail("bad-txns-premature-spend-of-coinbase")
            if (!verifyInput(tx, i, out)) fail("mandatory-script-verify-flag-failed (Signature must be zero for failed CHECK(MULTI)SIG operation) on input $i")
            inSum += out.value.value
        }
        // Unlike the node behind a real server, no minimum relay fee, standardness, dust or
        // locktime rule is checked here, so a zero-fee transaction is accepted.
        val fee = inSum - tx.outputSum.value
        if (fee < 0) fail("bad-txns-in-belowout")
        if (conflicts.isNotEmpty()) {
            if (conflicts.any { c -> mempool[c]!!.inputs.none { it.sequenceNumber < 0xFFFFFFFEL } }) fail("txn-mempool-conflict")
            val evict = LinkedHashSet(conflicts)
            mempool.values.forEach { m -> if (m.inputs.any { it.outpoint.hash() in evict }) evict += m.txId }
            if (tx.inputs.any { it.outpoint.hash() in evict }) fail("bad-txns-spends-conflicting-tx")
            // A replacement only needs a total fee strictly above that of everything it evicts.
            // BIP125 also requires the added fee to pay for the replacement's own size at the
            // incremental relay rate, and it caps evictions at 100.
            if (fee <= evict.sumOf { memFee[it]!! }) fail("insufficient fee, rejecting replacement $id")
            evict.forEach { e -> mempool.remove(e); memFee.remove(e); memSpent.values.removeIf { it == e } }
        }
        mempool[id] = tx
        memFee[id] = fee
        tx.inputs.forEach { memSpent[op(it.outpoint.hash(), it.outpoint.index())] = id }
        return id.toString()
    }

    private fun verifyInput(tx: Transaction, i: Int, out: TransactionOutput): Boolean = try {
        val input = tx.getInput(i.toLong())
        val spk = out.scriptPubKey
        if (ScriptPattern.isP2WPKH(spk)) {
            val w = input.witness
            val hash = ScriptPattern.extractHashFromP2WH(spk)
            val pub = w.getPush(1)
            val sig = TransactionSignature.decodeFromBitcoin(w.getPush(0), true, true)
            val sighash = tx.hashForWitnessSignature(i, ScriptBuilder.createP2PKHOutputScript(hash), out.value, sig.sigHashMode(), sig.anyoneCanPay())
            w.pushCount == 2 && input.scriptBytes.isEmpty() && CryptoUtils.sha256hash160(pub).contentEquals(hash) && ECKey.verify(sighash.bytes, sig, pub)
        } else {
            input.scriptSig.correctlySpends(tx, i, input.witness, out.value, spk, Script.ALL_VERIFY_FLAGS)
            true
        }
    } catch (e: Exception) { false }

    companion object {
        const val COINBASE_MATURITY = 100
        private const val BITS = 0x207fffffL
        private val TARGET: BigInteger = ByteUtils.decodeCompactBits(BITS)
    }
}
