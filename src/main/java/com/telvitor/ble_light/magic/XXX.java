/*
 * Declares an empty public class with no fields or methods.
 */
package com.telvitor.ble_light.magic;

public class XXX {
}
