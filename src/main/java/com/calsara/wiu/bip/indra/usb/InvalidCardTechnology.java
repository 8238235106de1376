/*
 * Checked exception whose message is the name of an unsupported card technology.
 */
package com.calsara.wiu.bip.indra.usb;

public class InvalidCardTechnology extends Exception {


    public InvalidCardTechnology(String invalidTechnology){
        super(invalidTechnology);
    }
}
