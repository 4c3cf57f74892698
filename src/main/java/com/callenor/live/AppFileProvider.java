/*
 * Subclass of the support-library FileProvider that adds no behaviour.
 */
package com.callenor.live;

import android.support.v4.content.FileProvider;

public class AppFileProvider extends FileProvider {
}
