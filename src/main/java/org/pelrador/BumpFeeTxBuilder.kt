/*
 * Wraps a native fee-bump builder created from a txid string and a new Float fee rate. Each
 * configuration method calls the native side with the current pointer and lifts the returned
 * pointer into a BumpFeeTxBuilder, so calls can be chained. finish is the only call here that can
 * raise BdkException; it takes a Wallet and yields a PartiallySignedTransaction.
 */
package org.pelrador

import com.sun.jna.Pointer

public class BumpFeeTxBuilder(
    pointer: Pointer
) : FFIObject(pointer), BumpFeeTxBuilderInterface {
    /**
     * Uses rustCall without BdkException.ErrorHandler, so only InternalException is declared for
     * construction.
     */
    @Throws(InternalException::class)
    constructor(txid: kotlin.String, newFeeRate: kotlin.Float) :
        this(
        rustCall() { status ->
    _UniFFILib.INSTANCE.bdk_84_BumpFeeTxBuilder_new(FfiConverterString.lower(txid), FfiConverterFloat.lower(newFeeRate), status)
})

    /**
     * Disconnect the underlying pointer from its native counterpart.
     */
    override fun freeRustArcPtr() {
        rustCall() { status ->
    _UniFFILib.INSTANCE.ffi_bdk_84_BumpFeeTxBuilder_object_free(this.pointer, status)
}
    }
    
    /**
     * The Script is converted to its native form before the call.
     */
    @Throws(InternalException::class)
    override fun `allowShrinking`(`scriptPubkey`: Script): BumpFeeTxBuilder =
        FfiConverterTypeBumpFeeTxBuilder.lift(
    callWithPointer {
    rustCall() { status ->
    _UniFFILib.INSTANCE.bdk_84_BumpFeeTxBuilder_allow_shrinking(it, FfiConverterTypeScript.lower(scriptPubkey), status)
}
})
    
    @Throws(InternalException::class)
    override fun `enableRbf`(): BumpFeeTxBuilder =
        FfiConverterTypeBumpFeeTxBuilder.lift(
    callWithPointer {
    rustCall() { status ->
    _UniFFILib.INSTANCE.bdk_84_BumpFeeTxBuilder_enable_rbf(it, status)
}
})
    
    /**
     * The sequence number is passed to the native side as an unsigned 32-bit value.
     */
    @Throws(InternalException::class)
    override fun `enableRbfWithSequence`(`nsequence`: kotlin.UInt): BumpFeeTxBuilder =
        FfiConverterTypeBumpFeeTxBuilder.lift(
    callWithPointer {
    rustCall() { status ->
    _UniFFILib.INSTANCE.bdk_84_BumpFeeTxBuilder_enable_rbf_with_sequence(it, FfiConverterUInt.lower(nsequence), status)
}
})
    
    /**
     * The wallet is converted and passed with the builder pointer, and failures are mapped through
     * BdkException.ErrorHandler.
     */
    @Throws(BdkException::class, InternalException::class)
    override fun `finish`(`wallet`: Wallet): PartiallySignedTransaction =
        FfiConverterTypePartiallySignedTransaction.lift(
    callWithPointer { ptr ->
    rustCallWithError(BdkException.ErrorHandler) { status ->
    _UniFFILib.INSTANCE.bdk_84_BumpFeeTxBuilder_finish(ptr, FfiConverterTypeWallet.lower(wallet), status)
}
})
    
    

    
}
