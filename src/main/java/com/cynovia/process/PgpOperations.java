package com.cynovia.process;

import java.io.File;
import java.util.List;

/**
 * The PGP operations the app calls, implemented by GpgEngine. Key uids are whatever gpg accepts
 * as a user id (key id, email or name), but a signer (myUid of sign and encryptAndSign) must be a
 * key id; passphrases may be null.
 */
public interface PgpOperations {

    /**
     * First lines of the armored blocks that are handled as text rather than as bytes.
     */
    String[] armorHeaders = {"-----BEGIN PGP MESSAGE-----", "-----BEGIN PGP SIGNED MESSAGE-----", "-----BEGIN PGP SIGNATURE-----"};

    // keys
    String generateKey(String name, String emailAddress, String nameComment, String passphrase, KeyAlgorithm keyAlgorithm, KeySize keySize, int expirationTimeInWeeks) throws PgpException;
    String getKeyInfo(String keyid) throws PgpException;
    String getFingerprint(String uid) throws PgpException;
    String[] importKeys(File keys, String myPassphrase) throws PgpException;
    String[] importKeys(String cipheredKeys, String myPassphrase) throws PgpException;
    String[] importKeys(byte[] keys) throws PgpException;
    String exportArmoredKey(String uid, String passphrase) throws PgpException;
    String exportPublicKey(String passphrase) throws PgpException;
    String exportKeyPair(String uid, String passphrase) throws PgpException;
    boolean deletePublicKey(String uid) throws PgpException;
    boolean deleteKeyPair(String uid) throws PgpException;

    // content
    String sign(String myUid, String mailContentToBeSigned, String myPassphrase, SignatureMode signatureType) throws PgpException;
    String sign(String myUid, byte[] mailContentToBeSigned, String myPassphrase, SignatureMode signatureType) throws PgpException;
    String encrypt(String mailContentToBeCiphered, List<String> receiverUids) throws PgpException;
    String encrypt(byte[] mailContentToBeCiphered, List<String> receiverUids) throws PgpException;
    String encryptAndSign(String myUid, String mailContentToBeCipheredAndSigned, List<String> receiverUids, String myPassphrase) throws PgpException;
    String encryptAndSign(String myUid, byte[] mailContentToBeCipheredAndSigned, List<String> receiverUids, String myPassphrase) throws PgpException;
    String decrypt(String myUid, String mailContentToBeDeciphered, String myPassphrase) throws PgpException;
    byte[] decryptContent(String myUid, byte[] mailContentToBeDeciphered, String myPassphrase) throws PgpException;
    String verify(String myUid, String cipheredMailContentToBeChecked, String myPassphrase) throws PgpException;
    String verifySigned(String myUid, byte[] mailContentToBeChecked, String myPassphrase) throws PgpException;
    String verifyDetached(String myUid, byte[] clearMailContentToBeChecked, byte[] signatureContentPart, String myPassphrase) throws PgpException;
}
