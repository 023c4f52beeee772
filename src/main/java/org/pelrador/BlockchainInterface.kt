/*
 * Declares the operations Blockchain implements: broadcasting a transaction, fee estimation for a
 * target, chain height and block-hash lookup. Each may throw BdkException or InternalException.
 */
package org.pelrador

/*
 * A type that can be shared across the FFI
 */
public interface BlockchainInterface {
    
    @Throws(BdkException::class, InternalException::class)
    fun broadcast(`transaction`: Transaction)
    
    @Throws(BdkException::class, InternalException::class)
    fun estimateFee(`target`: ULong): FeeRate
    
    @Throws(BdkException::class, InternalException::class)
    fun getHeight(): kotlin.UInt
    
    @Throws(BdkException::class, InternalException::class)
    fun getBlockHash(`height`: kotlin.UInt): kotlin.String
    
    
}
