package galmetro.workflow.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public final class HashHelper {
  private HashHelper() {
  }

  /**
   * Base64 of the SHA-256 digest of the text's UTF-8 bytes: the same text always gives the same hash.
   */
  public static String generateStringHash(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(digest);
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform has to provide SHA-256, so this branch only turns the checked
      // exception into an unchecked one.
      throw new IllegalStateException(e);
    }
  }
}
