package com.obdelio.w2x_app;

/**
 * The status of a conversion run by a ConvertThread.
 */
enum ConversionStatus {
    /**
     * ConvertPane treats only DONE as success, reporting completion and opening the preview.
     */
    CREATED,
    RUNNING,
    CANCELED,
    DONE,
    FAILED
}
