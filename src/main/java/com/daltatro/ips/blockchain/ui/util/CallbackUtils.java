/*
 * Global registry of event listeners shared across screens and utilities: screens register through
 * the setters, and producers such as OssUtils read the public static fields when an event happens,
 * checking each for null first. Each kind has a single slot, so registering replaces the previous
 * listener and passing null clears it. The fields are plain statics with no locking; OssUtils only
 * reads them from the main thread.
 */
package com.daltatro.ips.blockchain.ui.util;

import com.alibaba.sdk.android.oss.OSS;

/**
 * Holds the one current listener of each kind. Whoever reports an event reads the field at that
 * moment, so the listener set last hears it.
 */
public class CallbackUtils {
    /**
     * A listener stays referenced here, together with anything it captures, until another listener
     * or null replaces it.
     */
    public static OnUploadSuccessListener uploadSuccessListener;
    public static OnUploadSizeListener uploadSizeListener;
    public static OnDownloadSuccessListener downloadSuccessListener;
    public static OnGuhuaSuccessListener guhuaSuccessListener;
    public static OnPhotoSaveSuccessListener photoSaveSuccessListener;
    public static OnUploadHeadSuccessListener uploadHeadSuccessListener;
    public static OnDialogDismissListener dialogDismissListener;
    public static OnWxPaySuccessListener wxPaySuccessListener;
    public static OnWxPayFailureListener wxPayFailureListener;

    public interface OnUploadSuccessListener {
        void onUploadSuccess(String fileName);
    }

    public interface OnUploadSizeListener {
        /**
         * Sizes are in bytes; OssUtils also reports download progress here, passing as totalSize
         * whatever length the source gave.
         */
        void onUploadSize(int position, long uploadedSize, long totalSize);
    }

    public interface OnDownloadSuccessListener {
        void onDownloadSuccess(String type, String fileName);
    }

    public interface OnGuhuaSuccessListener {
        void onGuhuaSuccess();
    }

    public interface OnPhotoSaveSuccessListener {
        void onPhotoSaveSuccess();
    }

    public interface OnUploadHeadSuccessListener {
        void onUploadHeadSuccess(OSS oss, String uploadName, String imgUrl);
    }

    public interface OnDialogDismissListener {
        /**
         * OssUtils.uploadImage calls this with its client, the object key and the file name it was
         * given, in that order.
         */
        void onDialogDismiss(OSS oss, String uploadName, String imgUrl);
    }

    public interface OnWxPaySuccessListener {
        void onWxPaySuccess(int resultCode);
    }

    public interface OnWxPayFailureListener {
        void onWxPayFailure(int resultCode);
    }

    /**
     * Events already posted but not yet run reach the new listener, because OssUtils reads the
     * field only when they run.
     */
    public static void setOnUploadSuccessListener(OnUploadSuccessListener listener) {
        uploadSuccessListener = listener;
    }

    public static void setOnUploadSizeListener(OnUploadSizeListener listener) {
        uploadSizeListener = listener;
    }

    public static void setOnDownloadSuccessListener(OnDownloadSuccessListener listener) {
        downloadSuccessListener = listener;
    }

    public static void setOnGuhuaSuccessListener(OnGuhuaSuccessListener listener) {
        guhuaSuccessListener = listener;
    }

    public static void setOnPhotoSaveSuccessListener(OnPhotoSaveSuccessListener listener) {
        photoSaveSuccessListener = listener;
    }

    public static void setOnUploadHeadSuccessListener(OnUploadHeadSuccessListener listener) {
        uploadHeadSuccessListener = listener;
    }

    public static void setOnDialogDismissListener(OnDialogDismissListener listener) {
        dialogDismissListener = listener;
    }

    public static void setOnWxPaySuccessListener(OnWxPaySuccessListener listener) {
        wxPaySuccessListener = listener;
    }

    public static void setOnWxPayFailureListener(OnWxPayFailureListener listener) {
        wxPayFailureListener = listener;
    }
}
