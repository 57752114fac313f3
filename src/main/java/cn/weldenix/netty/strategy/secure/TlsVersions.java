/*
 * Defines protocol names in JSSE spelling, plus preset arrays of them that SecureStrategy
 * subclasses can pass to its constructor.
 */
package cn.weldenix.netty.strategy.secure;

public interface TlsVersions {
    String TLS_1_3 = "TLSv1.3";
    String TLS_1_2 = "TLSv1.2";
    String TLS_1_1 = "TLSv1.1";
    String TLS_1_0 = "TLSv1";

    String[] RESTRICTED_TLS = {TLS_1_2};
    String[] MODERN_TLS = {TLS_1_2, TLS_1_1, TLS_1_0};
    String[] COMPATIBLE_TLS = {TLS_1_0};
}
