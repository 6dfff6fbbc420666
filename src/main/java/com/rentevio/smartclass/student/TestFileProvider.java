/*
 * Subclasses the support library FileProvider without changes, giving a separate provider class
 * that can be registered on its own.
 */
package com.rentevio.smartclass.student;

import android.support.v4.content.FileProvider;

public class TestFileProvider extends FileProvider
{
}
