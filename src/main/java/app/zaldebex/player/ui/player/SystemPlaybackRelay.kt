package app.zaldebex.player.ui.player

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

import okhttp3.HttpUrl

internal fun readLine(input: InputStream): String? {
    val output = ByteArrayOutputStream()
    // A line may reach 8 193 bytes before the cap throws; end of stream before a newline yields
    // null.
    while (output.size() <= 8_192) {
        val value = input.read()
        if (value < 0) return null
        if (value == '\n'.code) return output.toString(Charsets.ISO_8859_1.name()).removeSuffix("\r")
        output.write(value)
    }
    throw IOException("header_too_large")
}

internal fun InputStream.readAtMost(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8_192)
    while (output.size() < limit) {
        // Never asks for more than remains, so the result holds at most limit bytes, fewer on
        // early end of stream.
        val read = read(buffer, 0, minOf(buffer.size, limit - output.size()))
        if (read < 0) break
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

// Resolves every media reference of an HLS playlist against base and maps it through local;
// data: URIs are left untouched.
internal fun rewriteSystemHls(text: String, base: HttpUrl, local: (HttpUrl) -> String): String {
    fun reference(value: String): String =
        if (value.startsWith("data:", ignoreCase = true)) value
        else local(base.resolve(value) ?: throw IOException("invalid_media_reference"))
    return text.lineSequence().joinToString("\n") { line ->
        when {
            line.isBlank() -> line
            // The lookbehind keeps attributes like X-URI from matching; only URI and SERVER-URI
            // values are rewritten.
            line.startsWith('#') -> Regex("""(?<![A-Z-])(URI|SERVER-URI)="([^"]*)"""").replace(line) {
                "${it.groupValues[1]}=\"${reference(it.groupValues[2])}\""
            }
            else -> reference(line.trim())
        }
    }
}
