/* Stand-in for the OCR service SDK (not served): a refused request. */
package com.baidu.ocr.sdk.exception;

public class OCRError extends Exception {
    public OCRError(String message) {
        super(message);
    }
}
