/*
 * Declares no members; it only names a type for implementers.
 */
package com.daltatro.ips.blockchain.ui.camera.c;

public interface ICameraManager {
}
