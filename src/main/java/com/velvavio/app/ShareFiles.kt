package com.velvavio.app

import androidx.core.content.FileProvider

/** 分享图片用的 FileProvider。 */
class ShareFiles : FileProvider()
