// Stand-in for the unserved Baidu Location SDK: the address of a fix.
package com.baidu.location;

public class Address {
    /** The full address text; null when the option did not ask for the address. */
    public final String address;

    Address(String address) {
        this.address = address;
    }
}
