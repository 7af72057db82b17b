package org.dortador.project.card

import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

/** Encodeur QR (ZXing) : la matrice des modules, [ligne][colonne], sans la marge blanche. */
object QrCode {
    /** Null quand le texte ne tient pas dans un code QR. */
    fun encode(text: String): Array<BooleanArray>? = try {
        val matrix = Encoder.encode(text, ErrorCorrectionLevel.M, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")).matrix
        Array(matrix.height) { y -> BooleanArray(matrix.width) { x -> matrix.get(x, y).toInt() == 1 } }
    } catch (e: WriterException) {
        null
    }
}
