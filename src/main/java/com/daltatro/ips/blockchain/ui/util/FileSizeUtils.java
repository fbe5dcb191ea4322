/*
 * Reports a file's size in a chosen unit for display.
 */
package com.daltatro.ips.blockchain.ui.util;

import java.io.File;

public class FileSizeUtils {
    public static final int SIZETYPE_B = 1;
    private static final int SIZETYPE_KB = 2;
    public static final int SIZETYPE_MB = 3;

    /**
     * The size of a file in bytes, KB or MB, to two decimals; 0 when it is missing.
     */
    public static double getFileSize(String path, int sizeType) {
        double size = new File(path).length();
        // Any sizeType other than KB or MB leaves the byte count as it is. For 3,500,000 bytes in
        // MB: 3.3379, times 100 rounds to 334, which gives 3.34.
        if (sizeType == SIZETYPE_KB) {
            size /= 1024;
        } else if (sizeType == SIZETYPE_MB) {
            size /= 1024 * 1024;
        }
        return Math.round(size * 100) / 100.0;
    }
}
