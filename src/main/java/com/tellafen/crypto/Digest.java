package com.tellafen.crypto;

/**
 * 摘要
 */
public interface Digest {
}
