/*
 * Subclasses FileProvider without changes, giving the manifest a separate provider class for
 * serving content URIs.
 */
package com.lordavia.common;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
