/*
 * Computes message digests through the JDK MessageDigest, with an enum that maps each offered
 * algorithm to the name MessageDigest expects.
 */
package com.valmeza.livingdetection.device;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要计算
 */
public class HashUtils {

    public enum HashAlgorithm {
        MD5("MD5");

        private final String algorithm;

        HashAlgorithm(String algorithm) {
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }
    }

    /**
     * Gets a new MessageDigest on every call, so calls share no state; an unknown algorithm name
     * throws NoSuchAlgorithmException.
     */
    public static byte[] digest(String algorithm, byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm).digest(data);
    }
}
