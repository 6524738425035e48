package com.brinedor.commonlibrary.util;

/**
 * File-name guessing for download links, with the contract of android.webkit.URLUtil.guessFileName:
 * the name comes from the Content-Disposition header, else from the last URL path segment; the
 * extension is kept, or taken from the MIME type when the name has none.
 */
public class URLUtil {

    public static String guessFileName(String url, String contentDisposition, String mimeType) {
        return android.webkit.URLUtil.guessFileName(url, contentDisposition, mimeType);
    }
}
