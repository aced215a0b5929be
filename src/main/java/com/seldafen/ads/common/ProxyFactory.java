/*
 * Empty class with no members, fields or behaviour.
 */
package com.seldafen.ads.common;

public class ProxyFactory {
}
