// Stand-in for the value types of the native wallet library's Kotlin binding (keys, addresses,
// transactions, balances): a small working replacement doing the work with bitcoinj.
package org.pelrador

import java.nio.ByteBuffer
import java.security.SecureRandom
import org.bitcoinj.base.AddressParser
import org.bitcoinj.base.BitcoinNetwork
import org.bitcoinj.crypto.ChildNumber
import org.bitcoinj.crypto.DeterministicKey
import org.bitcoinj.crypto.HDKeyDerivation
import org.bitcoinj.crypto.MnemonicCode
import org.bitcoinj.script.ScriptBuilder
import org.bitcoinj.base.Address as BjAddress
import org.bitcoinj.core.Transaction as BjTransaction

enum class Network(internal val bj: BitcoinNetwork) {
    BITCOIN(BitcoinNetwork.MAINNET), TESTNET(BitcoinNetwork.TESTNET),
    SIGNET(BitcoinNetwork.SIGNET), REGTEST(BitcoinNetwork.REGTEST),
}

enum class WordCount(internal val entropyBytes: Int) { WORDS12(16), WORDS24(32) }

class Mnemonic private constructor(internal val words: List<String>) {
    constructor(wordCount: WordCount) :
        this(MnemonicCode.INSTANCE.toMnemonic(ByteArray(wordCount.entropyBytes).also(SecureRandom()::nextBytes)))

    fun asString(): String = words.joinToString(" ")

    companion object {
        /** Parses a BIP-39 phrase; unknown words, a wrong length or a bad checksum throw. */
        fun fromString(mnemonic: String): Mnemonic {
            val words = mnemonic.trim().split(Regex("\\s+"))
            try {
                MnemonicCode.INSTANCE.check(words)
            } catch (e: Exception) {
                throw BdkException.Bip39("Invalid mnemonic: ${e.javaClass.simpleName} ${e.message ?: ""}".trim())
            }
            return Mnemonic(words)
        }
    }
}

enum class KeychainKind { EXTERNAL, INTERNAL }

class DescriptorSecretKey(internal val network: Network, mnemonic: Mnemonic, passphrase: String?) {
    internal val master: DeterministicKey =
        HDKeyDerivation.createMasterPrivateKey(MnemonicCode.toSeed(mnemonic.words, passphrase ?: ""))
}

/** A wpkh descriptor reduced to its chain key m/84'/coin'/0'/{0,1}. */
class Descriptor private constructor(internal val chain: DeterministicKey, internal val network: Network) {
    companion object {
        fun newBip84(secretKey: DescriptorSecretKey, keychain: KeychainKind, network: Network): Descriptor {
            val coin = if (network == Network.BITCOIN) 0 else 1
            val path = listOf(ChildNumber(84, true), ChildNumber(coin, true), ChildNumber(0, true), ChildNumber(keychain.ordinal, false))
            return Descriptor(path.fold(secretKey.master, HDKeyDerivation::deriveChildKey), network)
        }
    }
}

/**
 * This stub has only the in-memory store, while the library's config also offers on-disk
 * databases.
 */
sealed class DatabaseConfig { object Memory : DatabaseConfig() }

sealed class AddressIndex {
    object New : AddressIndex()
    object LastUnused : AddressIndex()
}

data class AddressInfo(val index: UInt, val address: Address, val keychain: KeychainKind)

/** An address of any known network; a malformed one throws. */
class Address(address: String, network: Network) {
    /**
     * The network argument is ignored, so an address of any known network parses here and only
     * isValidForNetwork checks the network, unlike the library binding, whose constructor rejects
     * an address of another network.
     */
    internal val bj: BjAddress = try {
        AddressParser.getDefault().parseAddress(address)
    } catch (e: Exception) {
        throw BdkException.InvalidAddress("Invalid address: ${e.message}")
    }

    fun isValidForNetwork(network: Network): Boolean =
        runCatching { AddressParser.getDefault(network.bj).parseAddress(asString()) }.isSuccess
    fun scriptPubkey(): Script = Script(ScriptBuilder.createOutputScript(bj).program())
    fun asString(): String = bj.toString()
}

class Script internal constructor(internal val bytes: ByteArray)

data class Balance(val immature: ULong, val trustedPending: ULong, val untrustedPending: ULong, val confirmed: ULong)

data class BlockTime(val height: UInt, val timestamp: ULong)

data class TransactionDetails(
    val txid: String,
    val received: ULong,
    val sent: ULong,
    val fee: ULong?,
    val confirmationTime: BlockTime?,
)

data class ElectrumConfig(
    val url: String,
    val socks5: String?,
    val retry: UByte,
    val timeout: UByte?,
    val stopGap: ULong,
    val validateDomain: Boolean,
)

/**
 * Only the Electrum backend exists in this stub, while the library also offers Esplora and RPC
 * backends.
 */
sealed class BlockchainConfig {
    data class Electrum(val config: ElectrumConfig) : BlockchainConfig()
}

class Transaction internal constructor(internal val bj: BjTransaction) {
    fun txid(): String = bj.txId.toString()
}

internal fun copyTx(tx: BjTransaction): BjTransaction = BjTransaction.read(ByteBuffer.wrap(tx.serialize()))

/** An unsigned or signed transaction with the outputs its inputs spend. */
class PartiallySignedTransaction internal constructor(internal val tx: BjTransaction, internal val spent: List<Prevout>) {
    fun extractTx(): Transaction = Transaction(copyTx(tx))
}

data class SignOptions(
    val trustWitnessUtxo: Boolean,
    val assumeHeight: UInt?,
    val allowAllSighashes: Boolean,
    val removePartialSigs: Boolean,
    val tryFinalize: Boolean,
    val signWithTapInternalKey: Boolean,
    val allowGrinding: Boolean,
)

interface Progress {
    fun update(progress: Float, message: String?)
}

class FeeRate internal constructor(private val satPerVb: Float) {
    fun asSatPerVb(): Float = satPerVb
}
