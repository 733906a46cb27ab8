/*
 * Mutable holder for encryption settings: password, algorithm, salt, iv, hash, secret, iteration
 * count, key size, mode and timestamp, with public fields and matching accessors. enabled starts
 * true. passwordSet starts false and is set to true only by withPassword.
 */
package app.download;

public class CryptoInfo {

    public String password;
    public boolean enabled = true;

    public boolean passwordSet = false;

    /**
     * Sets only the password and passwordSet; every other field keeps its default.
     */
    public static CryptoInfo withPassword(String password) {
        CryptoInfo cryptoInfo = new CryptoInfo();
        cryptoInfo.password = password;
        cryptoInfo.passwordSet = true;
        return cryptoInfo;
    }

    public void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    public void setEnabled(boolean ec) {
        enabled = ec;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTimestamp(long time) {
        timestamp = time;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public boolean isPasswordSet() {
        return passwordSet;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String algorithm;
    public String salt;
    public String iv;
    public long timestamp;
    public String hash;
    public String secret;
    public int iterations, keySize;
    public int mode;

    public CryptoInfo() {
    }

    public String getPassword() {
        return password;
    }

    public int getIterations() {
        return iterations;
    }

    public String getHash() {
        return hash;
    }

    public String getSalt() {
        return salt;
    }

    public int getKeySize() {
        return keySize;
    }

    public String getSecret() {
        return secret;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getIv() {
        return iv;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Leaves passwordSet false even when a password is given, and leaves iterations, keySize and
     * mode at zero.
     */
    @SuppressWarnings("all")
    public CryptoInfo(String algorithm, String salt, String password, String iv, long timestamp,
                      String hash, String secret) {
        this.algorithm = algorithm;
        this.salt = salt;
        this.password = password;
        this.iv = iv;
        this.timestamp = timestamp;
        this.hash = hash;
        this.secret = secret;
    }

}
