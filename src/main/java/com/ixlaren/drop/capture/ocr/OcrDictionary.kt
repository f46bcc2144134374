package com.ixlaren.drop.capture.ocr

import android.content.Context

/** The PP-OCR recogniser's dictionary: the character of each line of its asset, then a space. */
fun ocrDictionary(context: Context): List<Char> {
    // One entry per line with carriage returns removed, so CRLF files give the same
    // entries, then a space character is appended last; "a\r\nb" gives a, b, space.
    return context.assets.open("ppocr_v6_tiny_dict.txt").bufferedReader().use { reader ->
        reader.lineSequence().map { line -> line.replace("\r", "").first() }.toList() + ' '
    }
}
