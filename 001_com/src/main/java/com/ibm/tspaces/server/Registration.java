package com.ibm.tspaces.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * The registration of a server copy, kept in a key file named after its
 * registration key (KEY.key in the server's working directory).  An
 * evaluation registration runs for EVALUATION_DAYS from the day its key
 * file was made; the file is made on the first start after a fresh
 * install.  A key file whose contents were changed does not verify.
 */
public class Registration implements Serializable {

  static final long serialVersionUID = 4318806415337218907L;

  /** length of an evaluation, in days */
  public static final int EVALUATION_DAYS = 90;

  /** the key of the evaluation registration */
  public static final String EVALUATION_KEY = "Evaluation";

  /**
   * Milliseconds in a day: 86,400,000.
   */
  private static final long DAY = 24L * 60L * 60L * 1000L;

  private String _info = null;
  private long _created = System.currentTimeMillis();
  /**
   * 90 days after creation: 90 × 86,400,000 = 7,776,000,000 ms, which is long arithmetic because
   * DAY is long.
   */
  private long _expires = _created + EVALUATION_DAYS * DAY;
  private String _checksum = null;

  public Registration() {
  }

  /** Sets the text that describes this registration. */
  public void setRegistrationInfo(String info) {
    _info = info;
  }

  /**
   * @return true if the key file was made by createKeyFile, unchanged, and
   *   the registration has not expired
   */
  public boolean verify() {
    // The checksum over info, creation and expiry times must equal the stored one. A registration
    // never passed through createKeyFile has no stored checksum and fails.
    return checksum().equals(_checksum) && getExpire() > 0;
  }

  /** @return the days left until the registration expires; 0 or less once it has */
  public long getExpire() {
    // Rounds up: 1.5 days left gives 2 and 1 ms left gives 1. Division truncates toward zero, so
    // the result stays 0 until more than a day after expiry.
    return (_expires - System.currentTimeMillis() + DAY - 1) / DAY;
  }

  public String toString() {
    return "Registration(" + _info + ", expires in " + getExpire() + " days)";
  }

  /** @return true if the key file of the evaluation registration exists */
  public static boolean checkForKeyFile() {
    return keyFile(EVALUATION_KEY).exists();
  }

  /**
   * Writes the registration into the key file of the key.
   */
  public static void createKeyFile(String key, Registration registration)
      throws RegistrationException {
    // The checksum is set before writing, so the file carries it.
    registration._checksum = registration.checksum();
    try {
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(keyFile(key)));
      out.writeObject(registration);
      out.close();
    } catch (Exception e) {
      throw new RegistrationException("RegistrationWrite", e);
    }
  }

  /**
   * @return the registration in the key file of the key
   * @throws RegistrationException if there is no such file or it cannot be read
   */
  public static Registration getRegistrationCheck(String key) throws RegistrationException {
    File file = keyFile(key);
    if (!file.exists()) {
      throw new RegistrationException("RegistrationNoKeyFile", file.getAbsolutePath());
    }
    try {
      ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
      try {
        // The object is only read here. Callers decide validity with verify.
        return (Registration) in.readObject();
      } finally {
        in.close();
      }
    } catch (Exception e) {
      throw new RegistrationException("RegistrationRead", e);
    }
  }

  private static File keyFile(String key) {
    // A relative path, so the working directory decides which file is meant.
    return new File(key + ".key");
  }

  private String checksum() {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      md.update((_info + "|" + _created + "|" + _expires).getBytes("UTF-8"));
      // Hexadecimal of the unsigned digest, without leading zeros.
      return new BigInteger(1, md.digest()).toString(16);
    } catch (Exception e) {
      return "";
    }
  }
}
