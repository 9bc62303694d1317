/*
 * Keeps a random AES master key wrapped by a password-derived key in a small JSON file, and also
 * passes PGP key import, generation, export, decryption and verification through to the PGP
 * service in ServiceRegistry. initialize creates the file and the master key, login and
 * checkPassword unwrap it with a password, and changePassword rewraps the same key under a new
 * salt. The unwrapped key is handed to the shared CipherFileStreams holder, and loggedIn tracks
 * whether that happened in this instance. The PGP operations that need the local user's key look
 * up the owner contact for each call and turn PgpException into KeyException.
 */
package com.gallara.mail.core.keys;

import android.content.Context;

import com.gallara.mail.contacts.Contact;
import com.gallara.mail.contacts.ContactRepository;
import com.gallara.mail.core.ServiceRegistry;
import com.gallara.mail.files.CipherFileStreams;
import com.gallara.mail.files.FileUtils;
import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;
import com.gallara.mail.util.MailUtils;
import com.cynovia.process.KeySize;
import com.cynovia.process.PgpException;
import com.cynovia.process.SignatureMode;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Implementation of {@link KeyService} interface.
 */
public class KeyServiceImpl implements KeyService {

	private static final String logTag = LogTags.tagFor(KeyServiceImpl.class);
	/**
	 * Credentials file holding two Base64 strings: "salt" and "master-key", the master key wrapped
	 * with the password-derived key.
	 */
	private final File keysFile;
	/**
	 * Shared holder whose masterKey field is set by initialize and login and set to null by logout
	 * and clear.
	 */
	private final CipherFileStreams keyHolder;
	/**
	 * Kept only in memory, so a new instance starts logged out even when the credentials file
	 * exists.
	 */
	private boolean loggedIn;
	

	/**
	 * Creates a new instance.
	 * 
	 * @param context context to get files paths 
	 * @param keyHolder holder to be initialized after derivation 
	 */
	public KeyServiceImpl (Context context, CipherFileStreams keyHolder) {
		
		keysFile = new File(context.getFilesDir(), "security.json");
		this.keyHolder = keyHolder;
	}
	
	
	private static SecretKey deriveKey (String password, byte[] salt) throws KeyException {
		
		SecretKey derivedKey;
		
		try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // PBKDF2-HMAC-SHA1 with 1024 iterations and 128 output bits gives a 16-byte AES key.
            // The same password and salt always give the same key, which is what lets login
            // rebuild it. A null password fails here with a NullPointerException.
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1024, 128);
            // the PBKDF2 key is rewrapped as an AES key: a desktop JDK's AES cipher refuses it as it is
            derivedKey = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
		}
        catch (GeneralSecurityException ex) {
			throw new KeyException("Derivation error", ex);
		}
		
		return derivedKey;
	}
	
	private static byte[] encryptMasterKey (SecretKey masterKey, SecretKey derivedKey) throws KeyException {
		
		byte[] encryptedBytes;
		
		try {
			// decryptMasterKey uses the same "AES" transformation string, so the two must be
			// changed together or existing credential files will no longer unwrap.
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, derivedKey);
			encryptedBytes = cipher.doFinal(masterKey.getEncoded());
		}
		catch (GeneralSecurityException ex) {
			throw new KeyException("Error while decrypting master key", ex);
		}
		
		return encryptedBytes;
	}
	
	
    private SecretKey decryptMasterKey (String password) throws KeyException, PasswordException, IOException {
		
        // The salt stored by initialize or changePassword is read back here, so the derived key
        // matches the one used when wrapping.
        String text = FileUtils.readFileText(keysFile, "UTF-8");
        SecretKey decryptedKey;
        
        try {
            JSONObject json = new JSONObject(text);
            byte[] salt = android.util.Base64.decode(json.getString("salt"), android.util.Base64.DEFAULT);
            // A KeyException from derivation is not caught below and reaches the caller unchanged.
            SecretKey derivedKey = deriveKey(password, salt);
            byte[] encrypted = android.util.Base64.decode(json.getString("master-key"), android.util.Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, derivedKey);
            byte[] decryptedBytes = cipher.doFinal(encrypted);
            // a wrong password still passes the padding check once in 256 tries, but then
            // yields a key of another length than the 128-bit master key
            if (decryptedBytes.length != 16) {
                throw new PasswordException("Invalid password", null);
            }
            decryptedKey = new SecretKeySpec(decryptedBytes, "AES");
        }
        catch (GeneralSecurityException ex) {
            // Any cipher failure, most often a padding error from a wrong password, is reported as
            // a bad password rather than a key error.
            throw new PasswordException("Invalid password", ex);
        }
        catch (JSONException ex) {
            // A malformed file is turned into IOException; checkPassword and login then wrap that
            // in KeyException.
            throw new IOException("Error reading credentials informations", ex);
        }
        
        return decryptedKey;
	}
    
	// KeyService INTERFACE

    @Override
    public final PgpKey importPublicKeyFile (File file) throws KeyException {
        String[] keys;
        try {
            keys = ServiceRegistry.pgp.importKeys(file, null);
        }
        catch (PgpException pgpEx) {
            throw new KeyException("Public key import has failed", pgpEx);
        }

        // An empty or null result is treated like a library failure. Only the first imported key
        // is parsed, and any further keys in the file are not described by the returned object.
        if (keys == null || keys.length == 0) {
            throw new KeyException("Public key import has failed");
        }
        
        try {
            // No passphrase is attached, as a public key needs none. Only PgpException is wrapped:
            // an IllegalArgumentException or NumberFormatException from parse on malformed key
            // info passes through as is.
            return PgpKey.parse(keys[0], null);
        }
        catch (PgpException ex) {
            throw new KeyException("Public key import has failed", ex);
        }
    }

    @Override
    public final PgpKey importKeyPairFile(File file, String password, String defaultPassword) throws KeyException {
        String[] keys;
        try {
            keys = ServiceRegistry.pgp.importKeys(file, password);
        }
        catch (PgpException pgpEx) {
            throw new KeyException("User key pair import has failed", pgpEx);
        }
        
        if (keys == null || keys.length == 0) {
            throw new KeyException("User key pair import has failed");
        }
        
        try {
            PgpKey pgpKey = PgpKey.parse(keys[0], defaultPassword);
            // A throwaway clear-signature over "test" proves that the private key can be used with
            // the stored passphrase. The signature itself is discarded; only a PgpException
            // matters, and it turns the import into a failure.
            ServiceRegistry.pgp.sign(pgpKey.getSource(), "test", pgpKey.getPassphrase(), SignatureMode.ClearSign);
            return pgpKey;
        }
        catch (PgpException ex) {
            throw new KeyException("User key pair import has failed", ex);
        }
    }

    @Override
    public final PgpKey importPublicKey(String importContent, String password) throws KeyException {
        String[] keys;
        try {
            keys = ServiceRegistry.pgp.importKeys(importContent, password);
        }
        catch (PgpException pgpEx) {
            throw new KeyException("Public key import has failed", pgpEx);
        }
        
        if (keys == null || keys.length == 0) {
            throw new KeyException("Public key import has failed");
        }
        
        try {
            // Unlike the file variant, the import password is also kept as the parsed key's
            // passphrase.
            return PgpKey.parse(keys[0], password);
        }
        catch (PgpException ex) {
            throw new KeyException("Public key import has failed", ex);
        }  
    }

    @Override
    public final PgpKey importKeyPair (String importContent, String password, String defaultPassword) throws KeyException {
        String[] keys;
        try {
            keys = ServiceRegistry.pgp.importKeys(importContent, password);
        }
        catch (PgpException pgpEx) {
            throw new KeyException("User key pair import has failed", pgpEx);
        }

        if (keys == null || keys.length == 0) {
            throw new KeyException("User key pair import has failed");
        }
        
        try {
            // No trial signature is made here, so the key is returned once parsing succeeds.
            PgpKey pgpKey = PgpKey.parse(keys[0], defaultPassword);
            return pgpKey;
        }
        catch (PgpException ex) {
            throw new KeyException("User key pair import has failed", ex);
        }
    }

    @Override
    public final PgpKey generateKeyPair(
            String name,
            String email,
            String comment,
            Date expirationDate,
            int keySize,
            KeyAlgorithm algorithm,
            String passphrase) throws KeyException {

        String key;

        // The enum constant name is built from the size, so 2048 looks up "s2048". A size with no
        // matching constant throws IllegalArgumentException, which is not turned into
        // KeyException.
        KeySize size = KeySize.valueOf("s" + keySize);
        // The cast truncates toward zero: a date 10 days ahead gives 10 / 7 ≈ 1.43 and so 1 week,
        // and a date less than a week ahead gives 0.
        try {
            // expiration is passed as a number of weeks from now
            key = ServiceRegistry.pgp.generateKey(name, email, comment, passphrase, algorithm.getAlgorithm(), size,
                    ((int) ((expirationDate.getTime() - System.currentTimeMillis()) / 86400000f / 7f)));
        }
        catch (PgpException pgpEx) {
            throw new KeyException("The keypair generation has failed", pgpEx);
        }

        // A null key string from the library counts as failure, as does a PgpException.
        if (key == null) {
            throw new KeyException("The keypair generation has failed");
        }

        Logger.logInfo("Keypair generated for " + name);

        try {
            // The generation passphrase stays with the returned key so callers can use the new
            // private key at once.
            return PgpKey.parse(key, passphrase);
        }
        catch (PgpException ex) {
            throw new KeyException("The keypair generation has failed", ex);
        }

    }
    @Override
    public final PgpKey importPublicKeyBytes (byte[] keyData) throws KeyException {
        String[] keys;
        try {
            keys = ServiceRegistry.pgp.importKeys(keyData);
        }
        catch (PgpException pgpEx) {
            throw new KeyException("Public key import has failed", pgpEx);
        }

        if (keys == null || keys.length == 0) {
            throw new KeyException("Public key import has failed");
        }
        
        try {
            return PgpKey.parse(keys[0], null);
        }
        catch (PgpException ex) {
            throw new KeyException("Public key import has failed", ex);
        }
    }

    @Override
    public final String verifyDetached (byte[] clearContentToBeVerified, byte[] signatureDetachedPartContent) throws KeyException {
        
        if (clearContentToBeVerified == null) {
            throw new NullPointerException("clearContentToBeVerified is null");
        }
        if (signatureDetachedPartContent == null) {
            throw new NullPointerException("signatureDetachedPartContent is null");
        }
        
        String verification = null;
        // The owner contact is looked up on every call, so its current key id and passphrase are
        // the ones used.
        Contact me = ((ContactRepository) ServiceRegistry.getService("contact")).getOwner();
        
        if (me == null) {
            throw new KeyException("Verifying signature has failed, no contact set");
        }
        
        try {
            verification = ServiceRegistry.pgp.verifyDetached(me.getKeyId(), clearContentToBeVerified, signatureDetachedPartContent, me.getPassphrase());
        }
        catch (PgpException pgpEx) {
            throw new KeyException("Verifying signature has failed", pgpEx);
        }
        
        return verification;
    }

    /**
     * Nothing is buffered in memory: initialize and changePassword write the credentials file at
     * once, so there is nothing left to save.
     */
    @Override
	public final void save() {}

    @Override
	public final void exportKeyPairFile (Contact me, File file, String passphrase) throws KeyException, IOException {
        
		// Only a contact that has a private key passes; a null contact fails here with a
		// NullPointerException.
		if (!me.hasPrivateKey()) {
			throw new IllegalArgumentException("The key pair can only be exported for the local user");
		}

        String content;
        try {
            content = ServiceRegistry.pgp.exportKeyPair(me.getKeyId(), passphrase);
        }
        catch (PgpException pgpEx) {
            throw new KeyException("Export user paire key has failed", pgpEx);
        }
        
		// The armored export text is written as UTF-8 bytes.
		FileUtils.writeBytesToFile(content.getBytes("UTF-8"), file);
	}
	
	@Override
	public final void exportKeyFile (File file, String passphrase) throws KeyException, IOException {

		String content;
		try {
			// No key id is passed, so the library itself chooses which public key is exported.
			content = ServiceRegistry.pgp.exportPublicKey(passphrase);
		}
		catch (PgpException pgpEx) {
			throw new KeyException("Export key has failed", pgpEx);
		}
		FileUtils.writeBytesToFile(content.getBytes("UTF-8"), file);
	}
	
	@Override
	public final void initialize(String password) throws KeyException {

		// An existing credentials file means a password is set; it is never overwritten here, and
		// clear must delete it first.
		if (keysFile.exists()) {
			throw new KeyException("The password is already defined");
		}
		
		try {
			SecureRandom random = new SecureRandom();
			// A fresh 16-byte random salt makes the derived key differ even for equal passwords.
			byte[] salt = new byte[16];
			random.nextBytes(salt);
			SecretKey derivedKey = deriveKey(password, salt);
			Logger.logVerbose("Secret key derived from password");
			
			SecretKey masterKey = MailUtils.generateAesKey();
			Logger.logVerbose("Master key generated");
			// The holder gets the plain master key, and only the wrapped form goes into the file.
			keyHolder.masterKey = masterKey;
			
			JSONObject json = new JSONObject();
			json.put("salt", android.util.Base64.encodeToString(salt, android.util.Base64.DEFAULT));
			json.put("master-key", android.util.Base64.encodeToString(encryptMasterKey(masterKey, derivedKey), android.util.Base64.DEFAULT));
			// Salt and wrapped key are written together; login needs both to recover the master
			// key.
			FileUtils.writeStringToFile(json.toString(), keysFile, "UTF-8");
			loggedIn = true;
			Logger.logInfo("Security service initialized");
		}
		catch (JSONException | IOException | GeneralSecurityException ex) {
			throw new KeyException("Initialization error", ex);
		}
	}
	
	@Override
	public final void clear() {
		
		// Removing the file lets initialize run again; the result of delete is not checked.
		keysFile.delete();
		keyHolder.masterKey = null;
		loggedIn = false;
		Logger.logVerbose("Security service reseted");
	}
	
	@Override
	public final void checkPassword(String password) throws KeyException, PasswordException {
		
		try {
			// The unwrapped key is discarded, so a check changes neither the holder nor loggedIn.
			// A wrong password surfaces as PasswordException.
			decryptMasterKey(password);
		}
		catch (IOException ex) {
			throw new KeyException("Password check failure", ex);
		}
	}
	
	@Override
	public final void login(String password) throws KeyException, PasswordException {
		
		try {
			SecretKey masterKey = decryptMasterKey(password);
			Logger.logVerbose("Master key deciphered");
			// The holder is set before the flag, so isLoggedIn turns true only after the key is
			// usable.
			keyHolder.masterKey = masterKey;
			loggedIn = true;
			Logger.logInfo("Login success");
		}
		catch (IOException ex) {
			throw new KeyException("Login error", ex);
		}
	}
	
	@Override
	public final void changePassword(String oldPassword, String newPassword)
			throws KeyException, PasswordException {
		
		try {
			// The same master key is kept and only wrapped again, so anything already encrypted
			// with it stays readable after the change.
			SecretKey masterKey = decryptMasterKey(oldPassword);
			SecureRandom random = new SecureRandom();
			byte[] newSalt = new byte[16];
			random.nextBytes(newSalt);
			SecretKey newDerivedKey = deriveKey(newPassword, newSalt);
			
			JSONObject json = new JSONObject();
			json.put("salt", android.util.Base64.encodeToString(newSalt, android.util.Base64.DEFAULT));
			json.put("master-key", android.util.Base64.encodeToString(encryptMasterKey(masterKey, newDerivedKey), android.util.Base64.DEFAULT));
			// The holder and loggedIn are left as they were; only the stored salt and wrapped key
			// change.
			FileUtils.writeStringToFile(json.toString(), keysFile, "UTF-8");
		}
		catch (JSONException | IOException ex) {
			throw new KeyException("Password change error", ex);
		}
	}
	
    @Override
    public final byte[] decrypt (byte[] cipheredContent) throws KeyException {
        
        if (cipheredContent == null) {
            throw new NullPointerException("cipheredContent is null");
        }
        
        byte[] decipheredContent = null;
        
        Contact me = ((ContactRepository) ServiceRegistry.getService("contact")).getOwner();
        
        if (me == null) {
            throw new KeyException("Deciphering has failed, no contact set");
        }
        
        try {
            // Decryption uses the owner's key id and its stored passphrase.
            decipheredContent = ServiceRegistry.pgp.decryptContent(me.getKeyId(), cipheredContent, me.getPassphrase());
        }
        catch (PgpException pgpEx) {
            throw new KeyException("Deciphering has failed", pgpEx);
        }
        
        return decipheredContent;
    }
    
    @Override
    public final String verifySigned (byte[] signedContentToBeVerified) throws KeyException {
        
        if (signedContentToBeVerified == null) {
            throw new NullPointerException("signedContentToBeVerified is null");
        }
        
        String verification = null;
        
        Contact me = ((ContactRepository) ServiceRegistry.getService("contact")).getOwner();
        
        if (me == null) {
            throw new KeyException("Verifying signature has failed, no contact set");
        }
        
        
        try {
            // Verification uses the owner's key id and passphrase, as verifyDetached does.
            verification = ServiceRegistry.pgp.verifySigned(me.getKeyId(), signedContentToBeVerified, me.getPassphrase());
        }
        catch (PgpException pgpEx) {
            throw new KeyException("Verifying signature has failed", pgpEx);
        }
        
        return verification;
    }
    
    @Override
    public final void logout() {
        
        // The credentials file stays, so login with the same password can restore the key.
        keyHolder.masterKey = null;
        loggedIn = false;
        Logger.logVerbose("Application logout");
    }
    
	
	@Override
	public final boolean isLoggedIn() { return loggedIn; }
}
