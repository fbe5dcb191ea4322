/*
 * Declares an empty utility class with no fields or methods.
 */
package com.daltatro.ips.blockchain.ui.cameralibrary.util;

public class AudioUtil {

}
