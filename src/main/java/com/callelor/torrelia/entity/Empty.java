package com.callelor.torrelia.entity;

/**
 * The data of a reply that carries none.
 */
public class Empty {
}
