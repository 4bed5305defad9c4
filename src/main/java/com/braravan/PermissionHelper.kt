/*
 * Declares a file-private string constant, visible only within this file.
 */
package com.braravan

private const val TAG = "PermissionHelper"
