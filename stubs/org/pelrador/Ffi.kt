// Stand-in for the FFI layer of the native wallet library's Kotlin binding: a small working
// replacement, written in Kotlin, with the real work done by bitcoinj. Objects live in a handle
// table and travel as JNA Pointers whose address is the handle number; no native code is loaded.
package org.pelrador

import com.sun.jna.Pointer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** Table of Kotlin objects standing in for native ones, keyed by the Pointer's address. */
internal object Handles {
    private val objects = ConcurrentHashMap<Long, Any>()
    private val next = AtomicLong(1)

    fun put(o: Any): Pointer = next.getAndIncrement().also { objects[it] = o }.let(::Pointer)
    @Suppress("UNCHECKED_CAST")
    fun <T> get(p: Pointer): T = (objects[Pointer.nativeValue(p)] ?: throw InternalException("stale handle")) as T
    /** Lowered arguments are consumed by the call that receives them. */
    fun <T> take(p: Pointer): T = get<T>(p).also { free(p) }
    fun free(p: Pointer) { objects.remove(Pointer.nativeValue(p)) }
}

abstract class FFIObject(protected val pointer: Pointer) : AutoCloseable {
    private val freed = AtomicBoolean(false)

    protected abstract fun freeRustArcPtr()

    fun destroy() = close()
    /**
     * close frees the handle at once, even while another thread is inside callWithPointer.
     * uniffi's FFIObject counts calls in flight and frees only after the last one, and on a
     * destroyed object it throws IllegalStateException rather than InternalException.
     */
    override fun close() { if (freed.compareAndSet(false, true)) freeRustArcPtr() }

    internal fun <R> callWithPointer(block: (Pointer) -> R): R {
        if (freed.get()) throw InternalException("${javaClass.simpleName} object has already been destroyed")
        return block(pointer)
    }
}

/** Outcome of one call: 0 success, 1 an expected error (in [error]), 2 an unexpected one. */
class RustCallStatus {
    /**
     * This is a plain class holding the Throwable itself, unlike uniffi's RustCallStatus, which is
     * a JNA Structure whose error comes back as a serialized buffer to be lifted.
     */
    var code: Byte = 0
    var error: Throwable? = null
}

class InternalException(message: String) : Exception(message)

interface CallStatusErrorHandler<E> {
    fun lift(status: RustCallStatus): E
}

sealed class BdkException(message: String) : Exception(message) {
    class Generic(message: String) : BdkException(message)
    class Bip39(message: String) : BdkException(message)
    class InvalidAddress(message: String) : BdkException(message)
    class Electrum(message: String) : BdkException(message)
    class InsufficientFunds(message: String) : BdkException(message)
    class OutputBelowDustLimit(message: String) : BdkException(message)
    class TransactionNotFound(message: String) : BdkException(message)
    class TransactionConfirmed(message: String) : BdkException(message)
    class IrreplaceableTransaction(message: String) : BdkException(message)
    class FeeRateTooLow(message: String) : BdkException(message)

    object ErrorHandler : CallStatusErrorHandler<BdkException> {
        override fun lift(status: RustCallStatus): BdkException =
            status.error as? BdkException ?: Generic(status.error?.message ?: "unknown error")
    }
}

internal fun <U, E : Exception> rustCallWithError(errorHandler: CallStatusErrorHandler<E>, callback: (RustCallStatus) -> U): U {
    val status = RustCallStatus()
    val result = callback(status)
    when (status.code.toInt()) {
        0 -> return result
        1 -> throw errorHandler.lift(status)
        else -> throw InternalException(status.error?.let { "${it.javaClass.simpleName}: ${it.message}" } ?: "panic")
    }
}

private object NullCallStatusErrorHandler : CallStatusErrorHandler<InternalException> {
    override fun lift(status: RustCallStatus) = InternalException("unexpected error: ${status.error?.message}")
}

internal fun <U> rustCall(callback: (RustCallStatus) -> U): U = rustCallWithError(NullCallStatusErrorHandler, callback)

/** Runs the "native" side of a call, recording a failure in the status as the native side would. */
private inline fun <T> RustCallStatus.guard(default: T, block: () -> T): T = try {
    block()
} catch (e: BdkException) {
    code = 1; error = e; default
} catch (e: Exception) {
    code = 2; error = e; default
}

internal open class HandleConverter<T : Any> {
    fun lower(value: T): Pointer = Handles.put(value)
    fun lift(p: Pointer): T = Handles.take(p)
}

internal object FfiConverterTypeBlockchainConfig : HandleConverter<BlockchainConfig>()
internal object FfiConverterTypeTransaction : HandleConverter<Transaction>()
internal object FfiConverterTypeFeeRate : HandleConverter<FeeRate>()
internal object FfiConverterTypeScript : HandleConverter<Script>()
internal object FfiConverterTypePartiallySignedTransaction : HandleConverter<PartiallySignedTransaction>()
internal object FfiConverterTypeWallet : HandleConverter<Wallet>()
internal object FfiConverterTypeBumpFeeTxBuilder {
    fun lift(p: Pointer) = BumpFeeTxBuilder(p)
}
internal object FfiConverterULong { fun lower(v: ULong): Long = v.toLong() }
internal object FfiConverterUInt {
    fun lower(v: UInt): Int = v.toInt()
    fun lift(v: Int): UInt = v.toUInt()
}
internal object FfiConverterFloat { fun lower(v: Float): Float = v }
internal object FfiConverterString {
    fun lower(v: String): String = v
    fun lift(v: String): String = v
}

interface BumpFeeTxBuilderInterface {
    fun allowShrinking(scriptPubkey: Script): BumpFeeTxBuilder
    fun enableRbf(): BumpFeeTxBuilder
    fun enableRbfWithSequence(nsequence: UInt): BumpFeeTxBuilder
    fun finish(wallet: Wallet): PartiallySignedTransaction
}

/** The state behind a BumpFeeTxBuilder handle; each option yields a new one. */
internal data class BumpSpec(val txid: String, val rate: Float, val shrink: ByteArray? = null, val sequence: Long? = null)

/** The functions the binding calls on the native library, done here in Kotlin. */
@Suppress("ClassName", "FunctionName")
internal object _UniFFILib {
    val INSTANCE get() = this
    private val NONE = Pointer(0)

    private fun chain(p: Pointer) = Handles.get<ElectrumBackend>(p)
    private fun bump(p: Pointer) = Handles.get<BumpSpec>(p)

    fun bdk_84_Blockchain_new(config: Pointer, s: RustCallStatus): Pointer = s.guard(NONE) {
        when (val c = FfiConverterTypeBlockchainConfig.lift(config)) {
            is BlockchainConfig.Electrum -> Handles.put(ElectrumBackend(c.config))
        }
    }
    fun ffi_bdk_84_Blockchain_object_free(p: Pointer, s: RustCallStatus) = s.guard(Unit) { Handles.free(p) }
    fun bdk_84_Blockchain_broadcast(p: Pointer, tx: Pointer, s: RustCallStatus) =
        s.guard(Unit) { chain(p).broadcast(FfiConverterTypeTransaction.lift(tx)) }
    fun bdk_84_Blockchain_estimate_fee(p: Pointer, target: Long, s: RustCallStatus): Pointer =
        s.guard(NONE) { FfiConverterTypeFeeRate.lower(chain(p).estimateFee(target)) }
    fun bdk_84_Blockchain_get_height(p: Pointer, s: RustCallStatus): Int = s.guard(0) { chain(p).height() }
    fun bdk_84_Blockchain_get_block_hash(p: Pointer, height: Int, s: RustCallStatus): String =
        s.guard("") { chain(p).blockHash(height) }

    fun bdk_84_BumpFeeTxBuilder_new(txid: String, rate: Float, s: RustCallStatus): Pointer =
        s.guard(NONE) { Handles.put(BumpSpec(txid, rate)) }
    fun ffi_bdk_84_BumpFeeTxBuilder_object_free(p: Pointer, s: RustCallStatus) = s.guard(Unit) { Handles.free(p) }
    fun bdk_84_BumpFeeTxBuilder_allow_shrinking(p: Pointer, script: Pointer, s: RustCallStatus): Pointer =
        s.guard(NONE) { Handles.put(bump(p).copy(shrink = FfiConverterTypeScript.lift(script).bytes)) }
    fun bdk_84_BumpFeeTxBuilder_enable_rbf(p: Pointer, s: RustCallStatus): Pointer =
        s.guard(NONE) { Handles.put(bump(p).copy(sequence = RBF_SEQUENCE)) }
    fun bdk_84_BumpFeeTxBuilder_enable_rbf_with_sequence(p: Pointer, n: Int, s: RustCallStatus): Pointer =
        s.guard(NONE) { Handles.put(bump(p).copy(sequence = n.toLong() and 0xFFFFFFFFL)) }
    fun bdk_84_BumpFeeTxBuilder_finish(p: Pointer, wallet: Pointer, s: RustCallStatus): Pointer = s.guard(NONE) {
        FfiConverterTypePartiallySignedTransaction.lower(FfiConverterTypeWallet.lift(wallet).bumpFee(bump(p)))
    }
}
