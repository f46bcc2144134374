package com.ixlaren.drop.ui.market

fun safeToken(token: String) = token.length <= 128 && !token.startsWith(".") && token.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' || it == '_' || it == '.' }
