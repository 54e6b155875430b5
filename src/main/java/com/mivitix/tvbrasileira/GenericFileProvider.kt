/*
 * Registers the app's own FileProvider subclass for sharing files by content URI.
 */
package com.mivitix.tvbrasileira

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()
