/*
 * Derives and checks secrets for several password schemes, all through static methods with no
 * per-call state except one shared SecureRandom. A reversible username-based scheme feeds
 * encryptPassword and decryptPassword: getKey builds a 64-character key from the username, getSalt
 * derives an 8-byte salt from that key, and the pair drives PBE encryption with the result carried
 * as Base64. Separate paths cover salted MD5 hashes, PBKDF2 storage hashes with random salts, AES
 * wrapping of archive keys, AES-GCM for device passwords, and the RFC 5802 Hi and H functions.
 * Simple predicates test password composition and length.
 */
package com.fennoza.utils.auth;

import com.fennoza.utils.number.Base64Decoder;
import com.fennoza.utils.number.Base64Encoder;
import com.fennoza.utils.number.EVRandom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides password encryption/decryption and hashing as well as password
 * strength checking.
 */
public class PasswordUtils
{
  /* Characters that count as non-alphabetic for password strength calculations */
  public static final String VALID_NON_ALPHA = " \\!\"#$%&'()*+,-./:;<=>?@[]^_`{|}~";

  /* Regex to test for at least one non-alphabetic character */
  static final Pattern NON_ALPHA_REGEX = Pattern.compile(
      ".*[ \\\\!\"#$%&'()*+,-./:;<=>?@\\[\\]^_`{|}~].*");
  
  private static final String MESSAGE_DIGEST = "MD5";
  public static final byte[] ARCHIVE_OBFUSCATION_KEY =
      new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 
                   0x00, 0x00, 0x00, 0x00, 0x00, 
                   0x00, 0x00, 0x00, 0x00, 0x00, 
                   0x00 };
  public static final int ARCHIVE_KEY_LENGTH = 64;
  public static final int ARCHIVE_KEY_SALT_LENGTH = 16;

  public static final String HMAC_SHA_256 = "HmacSHA256";
  /**
   * Four-byte big-endian integer 1, appended after the salt to form the input of the first HMAC
   * block in rfc5802Hi.
   */
  public static final byte[] RFC5802_INT_1 = new byte[] { 0x00, 0x00, 0x00, 0x01 };
  public static final String SHA_256 = "SHA-256";

  private static final int ENCRYPTION_ITERATIONS = 20;
  private static final int KEY_LENGTH = 64;
  private static final int SALT_LENGTH = 8;
  private static final String ALGORITHM = "PBEWithMD5AndDES";
 
  /**
   * Returns MD5(MD5(password) XOR salt), or null when either argument is null; for a given
   * password it yields the same value as generateHashPreHashed fed MD5(password).
   */
  public static byte[] generateHash(
      final byte[] password, 
      final byte[] salt
      ) throws NoSuchAlgorithmException
  {
    if( password == null || salt == null ){
      return null;
    }
    
    // xor the hash of the password with the salt,
    // then take the hash of the result.
    
    MessageDigest md = MessageDigest.getInstance(MESSAGE_DIGEST);
    byte[] password_hash = md.digest(password);
    
    // reallocate salt and password to be equal-length.
    int len = Math.max(password_hash.length, salt.length);
    byte[] intermediate = new byte[len];
    byte s = 0;
    for (int i = 0; i < intermediate.length; ++i) {
      final byte p = password_hash[i % password_hash.length];
      s = salt[i % salt.length];
      intermediate[i] = (byte) (p ^ s);
    }

    return md.digest(intermediate);
  }
  
  /**
   * Returns a Mac already keyed for HMAC-SHA256, so callers only update and doFinal; a null or
   * empty key makes SecretKeySpec throw IllegalArgumentException.
   */
  public static Mac generateHmac(final byte[] key) 
      throws NoSuchAlgorithmException, InvalidKeyException 
  {
    final SecretKeySpec spec = new SecretKeySpec(key, HMAC_SHA_256);
    final Mac mac = Mac.getInstance(HMAC_SHA_256);
    mac.init(spec);
    return mac;
  }
  
  /**
   * Same XOR-then-digest as generateHash but takes the password hash directly and has no null
   * guard, so null arguments throw NullPointerException.
   */
  public static byte[] generateHashPreHashed(
      final byte[] password_hash,
      final byte[] salt
      ) throws NoSuchAlgorithmException
  {
    // reallocate salt and password to be equal-length.
    int len = Math.max(password_hash.length, salt.length);
    byte[] intermediate = new byte[len];
    byte s = 0;
    for (int i = 0; i < intermediate.length; ++i) {
      final byte p = password_hash[i % password_hash.length];
      s = salt[i % salt.length];
      intermediate[i] = (byte) (p ^ s);
    }
    
    MessageDigest md = MessageDigest.getInstance(MESSAGE_DIGEST);
    return md.digest(intermediate);
  }

  private static String encryptString(
      String plaintext,
      byte[] salt,
      char[] key
      ) throws InvalidKeySpecException,
               NoSuchAlgorithmException, 
               NoSuchPaddingException,
               InvalidKeyException,
               InvalidAlgorithmParameterException,
               UnsupportedEncodingException,
               IllegalStateException,
               IllegalBlockSizeException,
               BadPaddingException,
               NoSuchProviderException
  {
    // The same salt is used both for the key spec and the cipher parameters, so decryptString must
    // be given the identical salt and key to invert this.
    KeySpec key_spec = new PBEKeySpec(key, salt, ENCRYPTION_ITERATIONS);
    SecretKey key_obj = SecretKeyFactory.getInstance(ALGORITHM, "SunJCE").generateSecret(key_spec);
    AlgorithmParameterSpec params = new PBEParameterSpec(salt, ENCRYPTION_ITERATIONS);
    Cipher encrypter = Cipher.getInstance(key_obj.getAlgorithm(), "SunJCE");
    encrypter.init(Cipher.ENCRYPT_MODE, key_obj, params);
    byte[] plaintext_utf8 = plaintext.getBytes("UTF8");
    byte[] ciphertext = encrypter.doFinal(plaintext_utf8);
    return new Base64Encoder().encode(ciphertext);
  }
  
  private static String decryptString(
      String ciphertext_base64,
      byte[] salt,
      char[] key
      ) throws InvalidKeySpecException, 
               NoSuchAlgorithmException,
               NoSuchPaddingException,
               InvalidKeyException,
               InvalidAlgorithmParameterException,
               IllegalStateException,
               IllegalBlockSizeException,
               BadPaddingException,
               IOException,
               NoSuchProviderException
  {
    KeySpec key_spec = new PBEKeySpec(key, salt, ENCRYPTION_ITERATIONS);
    SecretKey key_obj = SecretKeyFactory.getInstance(ALGORITHM, "SunJCE").generateSecret(key_spec);
    AlgorithmParameterSpec params = new PBEParameterSpec(salt, ENCRYPTION_ITERATIONS);
    Cipher decrypter = Cipher.getInstance(key_obj.getAlgorithm(), "SunJCE");
    decrypter.init(Cipher.DECRYPT_MODE, key_obj, params);
    byte[] ciphertext = new Base64Decoder().decode(ciphertext_base64);
    byte[] plaintext_utf8 = decrypter.doFinal(ciphertext);
    return new String(plaintext_utf8, "UTF8");
  }
  
  /**
   * Builds a KEY_LENGTH key of printable ASCII (32 to 126) from an EVRandom seeded with the sum of
   * the username's UTF-8 bytes; Java bytes are signed, so non-ASCII characters add negative
   * values, while "ab" seeds 97+98 = 195.
   */
  private static char[] getKey(String username) throws UnsupportedEncodingException,
                                                       NoSuchAlgorithmException
  {
    EVRandom key_rand = new EVRandom();
    
    // Seed with sum of the byte values of the username (UTF8 encoded)
    byte[] username_utf8 = username.getBytes("UTF8"); 
    int seed = 0;
    for(int i=0; i < username_utf8.length; ++i) {
      seed += username_utf8[i];
    }
    key_rand.SetSeed(seed);
    
    // Generate a printable-character-only string
    char[] key = new char[KEY_LENGTH];
    for(int i=0; i < KEY_LENGTH; ++i){
      char c = (char)key_rand.Random8();
      // Random8 values outside the printable range are discarded and redrawn, so each slot takes
      // as many draws as needed.
      while(c<32 || c>126)
      {
        c = (char)key_rand.Random8();
      }
      key[i] = c;
    }
    
    return key;
  }
  
  /**
   * Precondition: key has at least four characters, otherwise a RuntimeException is thrown; keys
   * from getKey always have KEY_LENGTH of 64.
   */
  private static byte[] getSalt(char[] key)
  {
    if(key.length < 4)
    { 
      throw new RuntimeException("Key provide to salt generator is too short: "+key.length);
    }
    
    EVRandom salt_rand = new EVRandom();
    
    // Generate seed from first 4 key characters
    int seed = 0;
    seed = (int)key[0];
    seed &= ((int)key[1]) << 8;
    seed &= ((int)key[2]) << 16;
    seed &= ((int)key[3]) << 24;
    salt_rand.SetSeed(seed);
    
    // Generate salt
    byte[] salt = new byte[SALT_LENGTH];
    for(int i=0; i<SALT_LENGTH; ++i)
    {
      salt[i] = (byte)salt_rand.Random8();
    }
    
    return salt;
  }
  
  /**
   * Key and salt are both derived from the username alone, which is what lets decryptPassword
   * rebuild them; every failure, including NullPointerException for a null username or password,
   * is rethrown as RuntimeException.
   */
  public static String encryptPassword(String username, 
                                       String password)
  {
    try{
      char[] key = getKey(username); 
      byte[] salt = getSalt(key);
      return encryptString(password,salt,key);
    }catch(Exception e){
      throw new RuntimeException("Got the following exception while encrypting password: ",e);
    }
  }

  /**
   * Hash a password for storage using PBKDF2
   * @param password Password value to hash
   * @param salt Salt to use to hash
   * @return Base64-encoded hash
   */
  public static String hashPassword(String password, byte[] salt)
  {
    try {
      // 65536 PBKDF2-HMAC-SHA1 iterations with a 128-bit output give 16 bytes, which Base64-encode
      // to 24 characters; the same password and salt always give the same string, so checking a
      // password means re-hashing it with its stored salt.
      KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 65536, 128);
      SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
      byte[] hash = f.generateSecret(spec).getEncoded();
      return Base64.getEncoder().encodeToString(hash);
    } catch (Exception e) {
      throw new RuntimeException("Got the following exception while encrypting password: ",e);
    }
  }

  /**
   * Shared by all generateSalt calls for the life of the class.
   */
  static SecureRandom random = new SecureRandom();

  /**
   * Get a salt for encrypting passwords with PBKDF2
   *
   * @return The next random salt, 20 bytes long
   */
  public static byte[] generateSalt() {
    return generateSalt(20);
  }

  /**
   * Get a salt for encrypting passwords with PBKDF2
   *
   * @return The next random salt
   */
  public static byte[] generateSalt(int bytes) {
    byte[] saltBytes = new byte[bytes];
    random.nextBytes(saltBytes);
    return saltBytes;
  }
  
  public static String decryptPassword(String username, 
                                       String cipher_text)
  {
    // Unlike encryptPassword, null or empty arguments return null rather than throwing.
    if(username == null || username.equals("") || cipher_text == null || cipher_text.equals(""))
    {
      return null;
    }
    
    try{
      char[] key = getKey(username); 
      byte[] salt = getSalt(key);
      return decryptString(cipher_text,salt,key);
    }catch(Exception e){
      throw new RuntimeException("Got the following exception while decrypting password: "+e,e);
    }
  }
  
  /**
   * Runs 1000 rounds of XOR-with-salt then AES-ECB encryption on a copy, leaving archive_key
   * untouched. With NoPadding, archive_key length must be a multiple of 16 and key must be 16, 24
   * or 32 bytes, or the resulting exception is rethrown as RuntimeException; an empty salt throws
   * ArithmeticException, which is not caught.
   */
  public static byte[] encryptArchiveKey(byte[] salt, byte[] key, byte[] archive_key)
  {
    byte[] result = Arrays.copyOf(archive_key, archive_key.length);
    try
    {
      SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
      Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
      for(int i=0; i<1000; ++i)
      {
        for(int j=0; j<result.length; ++j)
        {
          result[j] ^= salt[j % salt.length];
        }
        result = cipher.doFinal(result);
      }
    }catch(NoSuchPaddingException | 
           InvalidKeyException | 
           BadPaddingException | 
           IllegalBlockSizeException | 
           NoSuchAlgorithmException e){
      throw new RuntimeException("Got the following exception while encrypting password: ",e);
    }
    
    return result;
  }
  
  /**
   * Undoes encryptArchiveKey by reversing each round's order, decrypting first and then XOR-ing
   * the salt, across the same 1000 rounds; swapping the two steps would not invert the encryption.
   */
  public static byte[] decryptArchiveKey(byte[] salt, byte[] key, byte[] archive_key)
  {
    byte[] result = Arrays.copyOf(archive_key, archive_key.length);
    try
    {
      SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
      Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, skeySpec);
      for(int i=0; i<1000; ++i)
      {
        result = cipher.doFinal(result);
        // Bounding by archive_key.length is equivalent to result.length because ECB without
        // padding keeps the length unchanged.
        for(int j=0; j<archive_key.length; ++j)
        {
          result[j] ^= salt[j % salt.length];
        }
      }
    }catch(NoSuchPaddingException | 
           InvalidKeyException | 
           BadPaddingException | 
           IllegalBlockSizeException | 
           NoSuchAlgorithmException e){
      throw new RuntimeException("Got the following exception while encrypting password: ",e);
    }
    
    return result;
  }
  
  public static byte[] encryptDevicePassword(byte[] salt, char[] base64SKey, byte[] devicePassword) {
    return doDevicePasswordCrypto(salt, base64SKey, devicePassword, Cipher.ENCRYPT_MODE);
  }
  
  public static byte[] decryptDevicePassword(byte[] salt, char[] base64SKey, byte[] encryptedPassword) {
    return doDevicePasswordCrypto(salt, base64SKey, encryptedPassword, Cipher.DECRYPT_MODE);
  }
  
  /**
   * Both directions derive key and IV the same way from salt and base64SKey, so decryption
   * succeeds only with the exact pair used to encrypt.
   */
  public static byte[] doDevicePasswordCrypto(byte[] salt, char[] base64SKey, byte[] password, int encryptionMode) {
    try {
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
      // 4096 PBKDF2-HMAC-SHA256 iterations producing 384 bits give 48 bytes: the first 32 become
      // an AES-256 key and the next 16 the GCM IV.
      KeySpec spec = new PBEKeySpec(base64SKey, salt, 4096, 384);
      SecretKey pbkey = factory.generateSecret(spec);
      byte[] secret = pbkey.getEncoded();
      byte[] key = Arrays.copyOfRange(secret, 0, 32);
      byte[] iv = Arrays.copyOfRange(secret, 32, 48);

      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // With a 128-bit tag, encryption output is 16 bytes longer than the input; on decryption a
      // wrong key, salt or altered ciphertext fails tag checking with an AEADBadTagException,
      // caught as BadPaddingException and rethrown.
      cipher.init(encryptionMode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));

      return cipher.doFinal(password);
    }
    catch(NoSuchPaddingException |
          InvalidKeyException |
          BadPaddingException |
          IllegalBlockSizeException |
          NoSuchAlgorithmException |
          InvalidAlgorithmParameterException |
          InvalidKeySpecException e){
      throw new RuntimeException("Got the following exception while decrypting app specific password: ",e);
    }
  }

  
  /**
   * Reads username and password pairs from standard input until end of input and prints
   * encryptPassword output for each; input lines are trimmed, and an IOException is reported and
   * the loop continues.
   */
  public static void main(String[] args){
    // Simple command-line password encryptor for generating test values
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    while(true)
    {
      try
      {
        System.out.print("Username: ");
        String username = br.readLine();
        if (username == null)
          return;   // end of input
        username = username.trim();
        System.out.print("Password: ");
        String password = br.readLine().trim();
        System.out.println("Encrypted password: "+encryptPassword(username,password));
      }
      catch(IOException ioe)
      {
        System.err.println("Got IOException reading input: "+ioe.getMessage());
      }
    }
  }
  
  public static boolean containsUppercaseCharacters(String password)
  {
    for(char c : password.toCharArray()){
      if(Character.isUpperCase(c))
        return true;
    }
    return false;
  }
  
  public static boolean containsNumericCharacters(String password)
  {
    // Character.isDigit accepts Unicode digits of any script, not only ASCII 0 to 9.
    for(char c : password.toCharArray()){
      if(Character.isDigit(c))
        return true;
    }
    return false;
  }
  
  public static boolean containsNonAlphanumericCharacters(String password)
  {
    return NON_ALPHA_REGEX.matcher(password).matches();
  }
  
  public static boolean isAtLeastOfLength(String password, final long min_len)
  {
    // Length counts UTF-16 code units, so a character outside the Basic Multilingual Plane counts
    // as two.
    return password.length() >= min_len;
  }

  public static boolean isAtMostLength(String password, final int max_len)
  {
    return password.length() <= max_len;
  }

  /**
   * Hi for Rfc5802Mechanism
   * @param str utf8-encoded string
   * @param salt byte[]
   * @param i int
   * @return byte array of the computed hash
   * {@throws GeneralSecurityException}
   */
  public static byte[] rfc5802Hi(final String str, byte[] salt, final int i)
    throws GeneralSecurityException, UnsupportedEncodingException
  {
    // Computes the PBKDF2-style Hi with HMAC-SHA256 keyed by str, returning 32 bytes; i of 1 or
    // less, including zero and negatives, returns U1 alone.
    final Mac mac = generateHmac(str.getBytes("UTF8")); // this is utf8-encoded
    mac.update(salt);
    mac.update(RFC5802_INT_1);

    // Step 1. U1 := HMAC(str, salt + INT(1))
    byte[] u = mac.doFinal();

    byte[] hi = Arrays.copyOf(u, u.length);

    // NOTE: for 1 iteration, there is no work to be performed.
    //       Iteration starts at c=2!
    if(i <= 1){
      return hi;
    }
    
    // Step 2. Ui := HMAC(str, Ui-1)
    // Step 3. Hi := U1 ^ U2 ^ ... ^ Ui
    for(int c=1; c < i; ++c) {
      // doFinal resets the Mac to its keyed state, so each call is a fresh HMAC of the previous U;
      // for i = 3 the loop runs twice, giving U1 ^ U2 ^ U3.
      u = mac.doFinal(u);
      hi = PasswordUtils.xor(hi, u);
    }

    return hi;
  }

  /**
   * H for Rfc5802Mechanism
   * @param bytes The "unencrypted" array of bytes for hashing
   * @return Base64Encoded result of the digest
   * {@throws NoSuchAlgorithmException}
   */
  public static String rfc5802H(final byte[] bytes)
      throws NoSuchAlgorithmException
  {
    // SHA-256 yields 32 bytes, so the Base64 result is always 44 characters.
    final MessageDigest md = MessageDigest.getInstance(PasswordUtils.SHA_256);
    md.update(bytes);
    return Base64.getEncoder().encodeToString(md.digest());
  }

   /**
   * Bitwise XOR between two byte arrays of equal length.
   * 
   * @return A byte array, where byte x = left[x] ^ right[x]
   */
  public static byte[] xor(byte[] left, byte[] right)
  {
    // Both arrays must be non-null and equal in length; the inputs stay untouched and a new array
    // is returned.
    if (left.length != right.length)
      throw new IllegalArgumentException("Arrays must be of equal length.");

    byte[] ret = new byte[left.length];
    for (int i = 0; i < ret.length; ++i)
      ret[i] = (byte) (left[i] ^ right[i]);

    return ret;
  }
}
