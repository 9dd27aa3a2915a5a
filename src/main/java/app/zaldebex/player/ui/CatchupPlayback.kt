package app.zaldebex.player.ui

import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Estado do replay (catch-up) em reprodução. */
data class CatchupPlayback(
    val stream: LiveStream,
    val program: EpgProgram,
    val url: String,
    val title: String,
    val imageUrl: String?,
)

/** Programa seguinte ao indicado pelo seu timestamp de início (ou null). */
fun nextCatchupProgram(programs: List<EpgProgram>, current: EpgProgram): EpgProgram? {
    /**
     * Programs with an unparseable start count as Long.MAX_VALUE, so they pass the filter but are
     * picked only when no timed program follows.
     */
    val start = current.startTimestamp?.toLongOrNull() ?: return null
    return programs
        .asSequence()
        .filter { (it.startTimestamp?.toLongOrNull() ?: Long.MAX_VALUE) > start }
        .minByOrNull { it.startTimestamp?.toLongOrNull() ?: Long.MAX_VALUE }
}

/** Início reformatado para a URL de catch-up (no horário do servidor). */
fun catchupStartTimestamp(program: EpgProgram, serverTimeZone: TimeZone = TimeZone.getDefault()): String? {
    // O campo textual é interpretado no horário do servidor; tentamos os padrões
    // mais comuns. Fallback: o timestamp unix (que é absoluto).
    val raw = (program.start ?: "").trim()
    // Formatters are built per call because SimpleDateFormat is not thread-safe. Non-lenient
    // parsing rejects out-of-range fields instead of rolling them over.
    val parsed: Date = listOf("yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss").firstNotNullOfOrNull { pattern ->
        runCatching {
            SimpleDateFormat(pattern, Locale.US).apply {
                timeZone = serverTimeZone
                isLenient = false
            }.parse(raw)
        }.getOrNull()
    } ?: program.startTimestamp?.toLongOrNull()?.let { Date(it * 1000L) } ?: return null

    // For example, a 20:00:00 start gives "yyyy-MM-dd:19-59", written in the server zone after the
    // 30-second step back.
    val out = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
    out.timeZone = serverTimeZone
    // Recua 30 segundos em relação ao início do programa.
    return out.format(Date(parsed.time - 30_000L))
}

/** Duração do programa em minutos (para a URL de catch-up), se conhecida. */
fun catchupDurationMinutes(program: EpgProgram): Int? {
    val start = program.startTimestamp?.toLongOrNull() ?: return null
    val stop = program.stopTimestamp?.toLongOrNull() ?: return null
    // Example: 1800 s gives 30 + 1 = 31 minutes. A stop at or before the start yields null.
    return (((stop - start) / 60).toInt() + 1).takeIf { it > 0 }
}

/** Programa já encerrado (foi ao ar, candidato a catch-up). */
fun isCatchupProgramArchived(program: EpgProgram, nowSeconds: Long): Boolean {
    // Without a stop time a program is never treated as archived.
    val stop = program.stopTimestamp?.toLongOrNull() ?: return false
    return stop < nowSeconds
}
