// Plain stand-in for the swipe library's attributes: how many rows may stay open at once.
package com.daimajia.swipe.util;

public class Attributes {

    public enum Mode {Single, Multiple}
}
