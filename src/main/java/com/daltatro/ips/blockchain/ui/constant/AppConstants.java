/*
 * Holds absolute paths under external storage to the IPS picture, video, record and web folders,
 * each ending with a slash. They are computed once when the class is initialised. ShowMsgActivity
 * is an empty nested class.
 */
package com.daltatro.ips.blockchain.ui.constant;

import android.os.Environment;

import java.io.File;

public class AppConstants {
    public static final String picturePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "IPS" + File.separator +"picture/";
    public static final String videoPath= Environment.getExternalStorageDirectory().getPath() + File.separator + "IPS" + File.separator +"video/";
    public static final String recordPath= Environment.getExternalStorageDirectory().getPath() + File.separator + "IPS" + File.separator +"record/";
    public static final String webPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "IPS" + File.separator +"web/";

    public  static class ShowMsgActivity{

    }
}
