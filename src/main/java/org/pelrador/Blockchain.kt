/*
 * Wraps a native blockchain handle held as a JNA Pointer. Each method hands that pointer to a
 * native function through callWithPointer, converting Kotlin arguments with the matching
 * FfiConverter and passing a status out-parameter. Where there is a result, it is lifted back into
 * a Kotlin type. Every call except freeRustArcPtr goes through rustCallWithError with
 * BdkException.ErrorHandler, so native failures can surface as BdkException.
 */
package org.pelrador

import com.sun.jna.Pointer

public class Blockchain(
    pointer: Pointer
) : FFIObject(pointer), BlockchainInterface {
    /**
     * Runs the native constructor on the converted config before the primary constructor exists,
     * so a failure throws and no Blockchain is created.
     */
    @Throws(InternalException::class)
    constructor(config: BlockchainConfig) :
        this(
        rustCallWithError(BdkException.ErrorHandler) { status ->
    _UniFFILib.INSTANCE.bdk_84_Blockchain_new(FfiConverterTypeBlockchainConfig.lower(config), status)
})

    /**
     * Disconnect the underlying pointer from its native counterpart.
     */
    override fun freeRustArcPtr() {
        // Uses plain rustCall with no BdkException handler, so freeing can only report
        // InternalException.
        rustCall() { status ->
    _UniFFILib.INSTANCE.ffi_bdk_84_Blockchain_object_free(this.pointer, status)
}
    }
    
    /**
     * Returns Unit, so success is only the absence of a thrown exception.
     */
    @Throws(BdkException::class, InternalException::class)
    override fun broadcast(transaction: Transaction): Unit =
        callWithPointer { thisPtr ->
    rustCallWithError(BdkException.ErrorHandler) { status ->
    _UniFFILib.INSTANCE.bdk_84_Blockchain_broadcast(thisPtr, 
        FfiConverterTypeTransaction.lower(transaction), status)
}
}
    
    /**
     * The ULong target is passed as unsigned 64-bit, and the returned native value is lifted into
     * a FeeRate.
     */
    @Throws(BdkException::class, InternalException::class)
    override fun estimateFee(target: ULong): FeeRate =
        FfiConverterTypeFeeRate.lift(
    callWithPointer {
    rustCallWithError(BdkException.ErrorHandler) { status ->
    _UniFFILib.INSTANCE.bdk_84_Blockchain_estimate_fee(it, 
        FfiConverterULong.lower(target), status)
}
})
    
    @Throws(BdkException::class, InternalException::class)
    override fun getHeight(): kotlin.UInt =
        FfiConverterUInt.lift(
    callWithPointer {
    rustCallWithError(BdkException.ErrorHandler) { status ->
    _UniFFILib.INSTANCE.bdk_84_Blockchain_get_height(it, status)
}
})
    
    /**
     * The height is converted to unsigned 32-bit, and the native string result is lifted into a
     * Kotlin String.
     */
    @Throws(BdkException::class, InternalException::class)
    override fun getBlockHash(height: kotlin.UInt): kotlin.String =
        FfiConverterString.lift(
    callWithPointer {
    rustCallWithError(BdkException.ErrorHandler) { status ->
    _UniFFILib.INSTANCE.bdk_84_Blockchain_get_block_hash(it, 
        FfiConverterUInt.lower(height), status)
}
})
    
    

    
}
