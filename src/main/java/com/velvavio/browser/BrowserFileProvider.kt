package com.velvavio.browser

import androidx.core.content.FileProvider

/** FileProvider subclass for the browser. */
class BrowserFileProvider : FileProvider()
