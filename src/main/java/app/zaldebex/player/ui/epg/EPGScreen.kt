/*
 * Renders the programme guide and catch-up browser in one of two layouts, chosen by the running
 * package name: a TV layout and a mobile layout. The TV layout has day chips, category chips, a
 * channel column, the day's programme list and a details panel. The mobile layout stacks chip rows
 * above a programme list. Both turn a day index into a local midnight-to-midnight window, keep the
 * programmes whose epoch-second start falls inside it, and pick a selected programme: first the
 * caller's catch-up start, then the one airing now, then the first row. Taps flow back through
 * callbacks together with the day index, and playback is offered only for ended programmes when
 * catch-up and past programmes are both enabled.
 */
package app.zaldebex.player.ui.epg

import android.view.ViewGroup
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.zaldebex.player.data.model.Category
import app.zaldebex.player.data.model.EpgProgram
import app.zaldebex.player.data.model.LiveStream
import app.zaldebex.player.ui.requestFocusSafely
import app.zaldebex.player.ui.theme.focusGlow
import app.zaldebex.player.ui.theme.panelBorder
import app.zaldebex.player.ui.theme.surfaceDark
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Hands off to the TV browser unless the package is the mobile one. For mobile it derives the day
 * window, the archived and scheduled splits and the selection, then passes them to
 * MobileCatchupScreen. Mobile keeps its own day and filter state, which the caller's
 * selectedCatchupDay, channel and catch-up flag overwrite when they change.
 */
@Composable
fun EPGScreen(
    channelName: String?,
    channelIcon: String?,
    epgPrograms: List<EpgProgram>,
    isCatchupAvailable: Boolean = false,
    showPastPrograms: Boolean = false,
    decodeText: (String?) -> String = { it.orEmpty() },
    categories: List<Category> = emptyList(),
    channels: List<LiveStream> = emptyList(),
    selectedChannelId: Int? = null,
    onChannelSelected: (LiveStream) -> Unit = {},
    selectedCatchupProgramStart: String? = null,
    selectedCatchupDay: Int = 1,
    onProgramSelected: (EpgProgram, Int) -> Unit = { _, _ -> },
    onDaySelected: (Int) -> Unit = {},
    programTitle: (EpgProgram) -> String = { "" },
    onPlayCatchup: (EpgProgram) -> Unit,
    onWatchLive: () -> Unit = {},
) {
    // Null channel name and icon become empty strings, so both layouts receive non-null values.
    val title = channelName.orEmpty()
    val imageUrl = channelIcon.orEmpty()
    val context = LocalContext.current
    // The layout is picked by comparing the running package name with one fixed name; any other
    // package gets the TV layout.
    val isMobile = context.packageName == "app.zaldebex.mob"

    if (!isMobile) {
        TvCatchupBrowser(
            title = title,
            imageUrl = imageUrl,
            epgPrograms = epgPrograms,
            isCatchupAvailable = isCatchupAvailable,
            showPastPrograms = showPastPrograms,
            decodeText = decodeText,
            categories = categories,
            channels = channels,
            selectedChannelId = selectedChannelId,
            onChannelSelected = onChannelSelected,
            selectedCatchupProgramStart = selectedCatchupProgramStart,
            selectedCatchupDay = selectedCatchupDay,
            onProgramSelected = onProgramSelected,
            onDaySelected = onDaySelected,
            programTitle = programTitle,
            onPlayCatchup = onPlayCatchup,
            onWatchLive = onWatchLive,
        )
        // This early return keeps all the mobile state below out of composition on TV, so every
        // remember after this point belongs to the mobile layout only.
        return
    }

    // Current time in epoch seconds, the unit of the EpgProgram timestamps. It is read on each
    // recomposition, so the archived and scheduled split moves with time only when something
    // recomposes.
    val now = System.currentTimeMillis() / 1000L
    // French short weekday plus day of month, used for the offsets that have no named label.
    val dateFormat = remember { SimpleDateFormat("EEE dd", Locale.FRENCH) }
    val dayOffsets = remember(isMobile) {
        // Offsets are days relative to today, and selectedDay is an index into this list. With the
        // four-entry list, index 0 is yesterday and index 1 is today, matching the default
        // selectedCatchupDay of 1.
        if (isMobile) listOf(-1, 0, 1, 2) else (-7..2).toList()
    }
    // Offsets -1, 0 and 1 get fixed labels. Any other offset is formatted from today plus that
    // offset, so offset 2 shows the weekday and day of the month two days ahead. The labels are
    // built once while this composable stays in composition.
    val dayNames = remember {
        dayOffsets.map { offset ->
            when (offset) {
                -1 -> "Hier"
                0 -> "Aujourd’hui"
                1 -> "Demain"
                else -> Calendar.getInstance().apply {
                    add(Calendar.DAY_OF_YEAR, offset)
                }.let { dateFormat.format(it.time) }
            }
        }
    }
    var selectedProgram by remember { mutableStateOf<EpgProgram?>(null) }
    // Local copy, so a chip tap updates the screen immediately; the effect below overwrites it
    // whenever the caller's selectedCatchupDay changes.
    var selectedDay by remember { mutableIntStateOf(selectedCatchupDay) }
    // The filter keys are plain strings: all, archived or scheduled. Any other value shows the
    // whole day, through the else branch below.
    var programFilter by remember { mutableStateOf("all") }
    val programListState = rememberLazyListState()
    val dayListState = rememberLazyListState()
    // -1 means no day chip is focused; the scroll effect below ignores negative values.
    var focusedDayIndex by remember { mutableIntStateOf(-1) }

    LaunchedEffect(selectedCatchupDay) { selectedDay = selectedCatchupDay }
    // Every change of channel or catch-up flag resets the filter to archived when catch-up exists,
    // otherwise to all, replacing whatever the user had chosen.
    LaunchedEffect(selectedChannelId, isCatchupAvailable) {
        programFilter = if (isCatchupAvailable) "archived" else "all"
    }

    // Start of the selected day and start of the following calendar day, in milliseconds
    val dayRange = remember(selectedDay, dayOffsets) {
        // The calendar is truncated to local midnight before the offset is added. Because adding
        // one day keeps the hour of day, the end is always the next midnight, which may be 23 or
        // 25 hours later across a daylight-saving change.
        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // selectedDay must be a valid index into dayOffsets for this lookup.
            add(Calendar.DAY_OF_YEAR, dayOffsets[selectedDay])
        }
        val dayStart = calendar.timeInMillis
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        dayStart to calendar.timeInMillis
    }
    // Latest programmes first
    val visibleProgrammes = epgPrograms.filter { program ->
        val start = (program.startTimestamp?.toLongOrNull() ?: 0L) * 1000L
        // until makes the window end exclusive, so a programme starting exactly at the next
        // midnight belongs to the next day.
        start in dayRange.first until dayRange.second
    }.sortedByDescending { it.startTimestamp?.toLongOrNull() ?: 0L }
    // Archived means the stop time is strictly before now. A missing stop parses to 0 and
    // therefore counts as archived.
    val archived = visibleProgrammes.filter { (it.stopTimestamp?.toLongOrNull() ?: 0L) < now }
    // Scheduled means the start is strictly after now. A programme airing right now is in neither
    // list and appears only under the all filter.
    val scheduled = visibleProgrammes.filter { (it.startTimestamp?.toLongOrNull() ?: 0L) > now }
    val displayed = when (programFilter) {
        "archived" -> archived
        "scheduled" -> scheduled
        else -> visibleProgrammes
    }

    // Picks the selection again whenever the list, day, filter or requested start changes. The
    // order is: an exact start-string match, then the programme airing now (start <= now <= stop),
    // then the first row. Because of the descending sort, the first row is the latest start. The
    // result is null when the list is empty.
    LaunchedEffect(displayed, selectedDay, programFilter, selectedCatchupProgramStart) {
        selectedProgram = displayed.firstOrNull {
            it.startTimestamp == selectedCatchupProgramStart
        } ?: displayed.firstOrNull {
            (it.startTimestamp?.toLongOrNull() ?: 0L) <=
                now && (it.stopTimestamp?.toLongOrNull() ?: 0L) >= now
        } ?: displayed.firstOrNull()
        // Scrolls the list to the chosen row. scrollToItem suspends, so it has to run inside this
        // effect.
        selectedProgram?.let {
            val index = displayed.indexOf(it)
            if (index >= 0) programListState.scrollToItem(index)
        }
    }
    // Scrolls the day row only for a non-negative focused index.
    LaunchedEffect(focusedDayIndex) {
        if (focusedDayIndex >= 0) dayListState.animateScrollToItem(focusedDayIndex)
    }

    // The header reads catch-up when it is available and TV guide otherwise.
    val mobileTitle = when {
        isCatchupAvailable -> "RATTRAPAGE"
        else -> "GUIDE TV"
    }

    // Day and programme taps update local state first and then notify the caller with the current
    // day index. Play also selects the programme before starting catch-up. A row is playable only
    // when catch-up and past programmes are both enabled and its stop time has passed.
    MobileCatchupScreen(
        title = mobileTitle,
        categories = categories,
        channels = channels,
        selectedChannelId = selectedChannelId,
        onChannelSelected = onChannelSelected,
        dayLabels = dayNames,
        selectedDay = selectedDay,
        onDaySelected = {
            selectedDay = it
            onDaySelected(it)
        },
        filter = programFilter,
        onFilterChange = { programFilter = it },
        archivedCount = archived.size,
        scheduledCount = scheduled.size,
        programs = displayed,
        selectedProgram = selectedProgram,
        programListState = programListState,
        isPlayable = {
            isCatchupAvailable &&
                showPastPrograms &&
                (it.stopTimestamp?.toLongOrNull() ?: 0L) < now
        },
        decodeText = decodeText,
        onProgramSelected = {
            selectedProgram = it
            onProgramSelected(it, selectedDay)
        },
        onProgramPlay = {
            selectedProgram = it
            onProgramSelected(it, selectedDay)
            onPlayCatchup(it)
        },
    )
}

/**
 * Stateless apart from the category choice. It draws the header, the optional category and channel
 * chip rows, the day chips, the filter chips with their counts and the programme list, and
 * forwards every tap to a callback. Orientation changes only the padding, the header style and
 * whether section labels are shown.
 */
@Composable
private fun MobileCatchupScreen(
    title: String,
    categories: List<Category>,
    channels: List<LiveStream>,
    selectedChannelId: Int?,
    onChannelSelected: (LiveStream) -> Unit,
    dayLabels: List<String>,
    selectedDay: Int,
    onDaySelected: (Int) -> Unit,
    filter: String,
    onFilterChange: (String) -> Unit,
    archivedCount: Int,
    scheduledCount: Int,
    programs: List<EpgProgram>,
    selectedProgram: EpgProgram?,
    isPlayable: (EpgProgram) -> Boolean,
    decodeText: (String?) -> String,
    onProgramSelected: (EpgProgram) -> Unit,
    onProgramPlay: (EpgProgram) -> Unit,
    programListState: LazyListState,
) {
    // Category choice is local, and the effect below resets it from the selected channel.
    var selectedCategoryId by remember { mutableStateOf<String?>(null) }
    // Only categories that hold at least one channel are offered, so picking a category never
    // leads to an empty channel row.
    val categoriesWithChannels = remember(categories, channels) {
        categories.filter { category ->
            channels.any { it.categoryId == category.categoryId }
        }
    }

    // The category is chosen in this order: the selected channel's category, then the current
    // category if it still has channels, then the first non-empty category. It is null when there
    // is none, which leaves all channels visible.
    LaunchedEffect(selectedChannelId, categoriesWithChannels) {
        val selectedCategory = selectedChannelId
            ?.let { id -> channels.firstOrNull { it.streamId == id }?.categoryId }
        selectedCategoryId = selectedCategory
            ?: selectedCategoryId?.takeIf { id ->
                categoriesWithChannels.any { it.categoryId == id }
            }
            ?: categoriesWithChannels.firstOrNull()?.categoryId
    }

    // A null category shows every channel unfiltered.
    val visibleChannels = remember(channels, selectedCategoryId) {
        selectedCategoryId?.let { categoryId ->
            channels.filter { it.categoryId == categoryId }
        } ?: channels
    }
    val configuration = LocalConfiguration.current
    // Landscape simply means the width in dp is greater than the height; a square screen counts as
    // portrait.
    val isLandscape = configuration.screenWidthDp > configuration.screenHeightDp
    val chipRowPadding = if (isLandscape) {
        PaddingValues(horizontal = 0.dp, vertical = 3.dp)
    } else {
        PaddingValues(horizontal = 0.dp, vertical = 8.dp)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(if (isLandscape) 10.dp else 16.dp),
    ) {
        Text(
            title,
            style = if (isLandscape) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        // The category and channel rows are both hidden when no category has channels, even if
        // channels exist.
        if (categoriesWithChannels.isNotEmpty()) {
            Spacer(Modifier.height(if (isLandscape) 4.dp else 12.dp))
            if (!isLandscape) {
                Text(
                    "CATÉGORIES",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
            }
            LazyRow(
                contentPadding = chipRowPadding,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(categoriesWithChannels) { category ->
                    FilterChip(
                        selected = selectedCategoryId == category.categoryId,
                        onClick = { selectedCategoryId = category.categoryId },
                        label = { Text(category.categoryName) },
                    )
                }
            }
            if (!isLandscape) {
                Text(
                    "CHAÎNES",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
            }
            LazyRow(
                contentPadding = chipRowPadding,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Channel taps go straight to the caller. The highlight follows the caller's
                // selectedChannelId, not local state, so it moves only after the caller updates
                // it.
                items(visibleChannels) { channel ->
                    FilterChip(
                        selected = channel.streamId == selectedChannelId,
                        onClick = { onChannelSelected(channel) },
                        label = { Text(channel.name) },
                    )
                }
            }
        }
        LazyRow(
            contentPadding = chipRowPadding,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chips are indexed by position. That index is what onDaySelected receives and what
            // the caller maps back to a day offset.
            items(dayLabels.size) { dayIndex ->
                FilterChip(
                    selected = selectedDay == dayIndex,
                    onClick = { onDaySelected(dayIndex) },
                    label = { Text(dayLabels[dayIndex], maxLines = 1) },
                )
            }
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                // The positional FilterChip arguments are selected and onClick.
                FilterChip(filter == "all", { onFilterChange("all") }, label = { Text("Tous") })
            }
            // The counts come from the day's archived and scheduled lists, whichever filter is
            // active.
            item {
                FilterChip(
                    filter == "archived",
                    { onFilterChange("archived") },
                    label = { Text("Enregistrées ($archivedCount)") },
                )
            }
            item {
                FilterChip(
                    filter == "scheduled",
                    { onFilterChange("scheduled") },
                    label = { Text("À venir ($scheduledCount)") },
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text("PROGRAMMES", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // weight(1f) in both branches lets either the empty message or the list take the remaining
        // column height.
        if (programs.isEmpty()) {
            Box(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Aucun programme disponible",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            LazyColumn(
                Modifier.weight(1f),
                state = programListState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(bottom = 12.dp),
            ) {
                // Each row is matched to the selection with ==. The row tap selects the programme,
                // and its play button calls onProgramPlay.
                items(programs) { program ->
                    CatchupProgramRow(
                        program = program,
                        isSelected = program == selectedProgram,
                        isDownloadable = isPlayable(program),
                        decodeText = decodeText,
                        onFocused = {},
                        onClick = { onProgramSelected(program) },
                        onDownload = { onProgramPlay(program) },
                    )
                }
            }
        }
    }
}

/**
 * Draws a 2dp border in the primary colour while the element has focus and a transparent one
 * otherwise, so the size stays the same in both states. Focus state is remembered separately at
 * each call site.
 */
@Composable
private fun Modifier.tvGuideFocus(): Modifier {
    var isFocused by remember { mutableStateOf(false) }
    return this
        .onFocusChanged { isFocused = it.isFocused }
        .border(
            2.dp,
            if (isFocused) MaterialTheme.colorScheme.primary else Color.Transparent,
            RoundedCornerShape(9.dp),
        )
}

/**
 * For buttons driven by an external cursor: the element cannot take focus, and a white pill-shaped
 * border marks it when selected. RoundedCornerShape(50) means corners of 50 percent.
 */
private fun Modifier.tvCursorButton(selected: Boolean): Modifier = this
    .focusProperties { canFocus = false }
    .border(
        3.dp,
        if (selected) Color.White else Color.Transparent,
        RoundedCornerShape(50),
    )

/**
 * One programme row: a fixed start-time column, the title with its start–end range, and a play
 * button when isDownloadable is true. The row tracks its own focus to thicken the border and apply
 * the glow. The row tap and the button press are separate callbacks.
 */
@Composable
fun CatchupProgramRow(
    program: EpgProgram,
    isSelected: Boolean,
    isDownloadable: Boolean,
    decodeText: (String?) -> String,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    onDownload: () -> Unit,
) {
    var isFocused by remember { mutableStateOf(false) }
    // clip comes before clickable, so the click indication stays inside the rounded corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged {
                isFocused = it.isFocused
                // onFocused fires only when focus is gained, not when it is lost.
                if (it.isFocused) {
                    onFocused()
                }
            }
            .focusGlow(isFocused)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = if (isSelected) {
            // Selected rows get the primary container colour at half opacity.
            MaterialTheme.colorScheme.primaryContainer.copy(alpha = .5f)
        } else {
            surfaceDark
        },

        border = BorderStroke(
            if (isSelected || isFocused) 2.dp else 1.dp,
            if (isSelected ||
                isFocused
            ) {
                MaterialTheme.colorScheme.primary
            } else {
                panelBorder
            },
        ),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The start time is shown twice: in the fixed 70dp column and again in the range line.
            Text(
                formatEpgTime(program),
                Modifier.width(70.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            Column(Modifier.weight(1f)) {
                Text(
                    decodeText(program.title),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "${formatEpgTime(program)} – ${formatEpgTime(program, true)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The button has its own focus border, so on a D-pad the focused button can be told
            // apart from the focused row.
            if (isDownloadable) {
                Button(
                    onClick = onDownload,
                    modifier = Modifier.tvGuideFocus(),
                    contentPadding = PaddingValues(
                        horizontal = 12.dp,
                        vertical = 6.dp,
                    ),
                ) { Text("Lecture") }
            }
        }
    }
}

/**
 * Shows the selected programme: a muted video preview when there is both a programme and a
 * non-blank videoUrl, otherwise the channel image. Below come the title, channel and start time,
 * description, then the play and watch-live buttons. selectedButton null uses focus borders; 0
 * highlights play and 1 highlights watch live for an external cursor.
 */
@Composable
fun CatchupDetailsPanel(
    channelName: String?,
    imageUrl: String?,
    program: EpgProgram?,
    decodeText: (String?) -> String,
    videoUrl: String?,
    isPlayable: Boolean,
    onWatchLive: () -> Unit,
    onPlay: () -> Unit,
    modifier: Modifier = Modifier,
    selectedButton: Int? = null,
) {
    Surface(
        modifier = modifier.fillMaxHeight(),
        shape = RoundedCornerShape(12.dp),
        color = surfaceDark,
        border = BorderStroke(1.dp, panelBorder),
    ) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            // Both checks are needed: with no programme the image is shown even when a URL is
            // given.
            if (program != null && !videoUrl.isNullOrBlank()) {
                CatchupVideoPreview(videoUrl)
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(9.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    // ContentScale.Fit keeps the whole image inside the 16:9 box.
                    GlideImage(
                        imageModel = { imageUrl },
                        modifier = Modifier.fillMaxSize(),
                        imageOptions = ImageOptions(contentScale = ContentScale.Fit),
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            Text(
                decodeText(program?.title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 3,
            )
            Spacer(Modifier.height(8.dp))
            // With no programme the time part is empty, leaving only the channel name or the
            // fallback label and the separator.
            Text(
                "${channelName ?: "Guide TV"} • ${program?.let { formatEpgTime(it) }.orEmpty()}",
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(16.dp))
            // A blank decoded description falls back to the prompt to select a programme.
            Text(
                decodeText(program?.description).ifBlank {
                    "Sélectionnez un programme pour afficher ses informations."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 6,
            )
            // This weighted spacer pushes the buttons to the bottom of the panel.
            Spacer(Modifier.weight(1f))
            // When the programme is not playable, a hint replaces the play button, and
            // selectedButton 0 then highlights nothing.
            if (isPlayable) {
                Button(
                    onClick = onPlay,
                    modifier =
                        if (selectedButton == null) {
                            Modifier.fillMaxWidth().tvGuideFocus()
                        } else {
                            Modifier.fillMaxWidth().tvCursorButton(selectedButton == 0)
                        },
                ) { Text("Lecture") }
            } else {
                Text(
                    "Lecture disponible pour les émissions enregistrées.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            TextButton(
                onClick = onWatchLive,
                modifier =
                    if (selectedButton == null) {
                        Modifier.align(Alignment.CenterHorizontally).tvGuideFocus()
                    } else {
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .tvCursorButton(selectedButton == 1)
                    },
            ) { Text("Regarder en direct") }
        }
    }
}

/**
 * Uses the epoch-second timestamp when it parses, formatted as HH:mm in the default locale and
 * time zone; for example, 3600 becomes 01:00 when the zone is UTC. Otherwise it falls back to the
 * raw start or end string, and to --:-- when that is blank.
 */
fun formatEpgTime(program: EpgProgram, end: Boolean = false): String {
    val timestamp = (if (end) program.stopTimestamp else program.startTimestamp)?.toLongOrNull()
    return if (timestamp != null) {
        // Seconds times 1000 gives the milliseconds that Date expects.
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timestamp * 1000))
    } else {
        (if (end) program.end else program.start).orEmpty().ifBlank { "--:--" }
    }
}

/**
 * Plays the URL muted and without controls in a black 16:9 box. One ExoPlayer is created per URL
 * and released when the URL changes or the preview leaves composition. The PlayerView is created
 * once and rebound to the current player on every update.
 */
@Composable
private fun CatchupVideoPreview(url: String) {
    val context = LocalContext.current
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            // Volume 0 mutes the preview, and playWhenReady starts playback as soon as preparation
            // finishes.
            volume = 0f
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
        }
    }
    // Keyed on the player, so the previous instance is released whenever a new URL creates a new
    // one.
    DisposableEffect(player) { onDispose { player.release() } }
    AndroidView(
        factory = {
            PlayerView(it).apply {
                this.player = player
                useController = false
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(9.dp))
            .background(Color.Black),
        update = { it.player = player },
    )
}

/** TV guide and catch-up: days, categories and channels, programmes of the day, and the details of the selected one. */
@Composable
private fun TvCatchupBrowser(
    title: String,
    imageUrl: String,
    epgPrograms: List<EpgProgram>,
    isCatchupAvailable: Boolean,
    showPastPrograms: Boolean,
    decodeText: (String?) -> String,
    categories: List<Category>,
    channels: List<LiveStream>,
    selectedChannelId: Int?,
    onChannelSelected: (LiveStream) -> Unit,
    selectedCatchupProgramStart: String?,
    selectedCatchupDay: Int,
    onProgramSelected: (EpgProgram, Int) -> Unit,
    onDaySelected: (Int) -> Unit,
    programTitle: (EpgProgram) -> String,
    onPlayCatchup: (EpgProgram) -> Unit,
    onWatchLive: () -> Unit,
) {
    val now = System.currentTimeMillis() / 1000L
    // Ten days, from a week ago through the day after tomorrow; index 7 is today.
    val dayOffsets = remember { (-7..2).toList() }
    val dayNames = remember {
        val dateFormat = SimpleDateFormat("EEE dd", Locale.FRENCH)
        dayOffsets.map { offset ->
            when (offset) {
                -1 -> "Hier"
                0 -> "Aujourd’hui"
                1 -> "Demain"
                else -> dateFormat.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }.time)
            }
        }
    }
    // The caller's index is clamped, so 12 becomes 9 and -3 becomes 0, and the offset lookup
    // cannot go out of range. The day is not kept locally, so a chip tap takes effect only when
    // the caller passes the new index back.
    val selectedDay = selectedCatchupDay.coerceIn(0, dayOffsets.lastIndex)
    val dayRange = remember(selectedDay) {
        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.DAY_OF_YEAR, dayOffsets[selectedDay])
        }
        val dayStart = calendar.timeInMillis
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        dayStart to calendar.timeInMillis
    }
    // Unlike mobile, programmes are in ascending start order and there is no archived or scheduled
    // filter.
    val displayed = epgPrograms.filter { program ->
        ((program.startTimestamp?.toLongOrNull() ?: 0L) * 1000L) in dayRange.first until dayRange.second
    }.sortedBy { it.startTimestamp?.toLongOrNull() ?: 0L }
    // Same rule as mobile: catch-up and past programmes must both be enabled, and the stop time
    // must have passed.
    val isPlayable = { program: EpgProgram ->
        isCatchupAvailable && showPastPrograms && (program.stopTimestamp?.toLongOrNull() ?: 0L) < now
    }
    var selectedProgram by remember { mutableStateOf<EpgProgram?>(null) }
    // Same order of choice as mobile, but here the fallback first row is the earliest start.
    LaunchedEffect(displayed, selectedCatchupProgramStart) {
        selectedProgram = displayed.firstOrNull { it.startTimestamp == selectedCatchupProgramStart }
            ?: displayed.firstOrNull { (it.startTimestamp?.toLongOrNull() ?: 0L) <= now && (it.stopTimestamp?.toLongOrNull() ?: 0L) >= now }
            ?: displayed.firstOrNull()
    }
    // Kept as a MutableState object rather than a delegated var, so it can be passed to
    // CategoryChipItem together with the list.
    val selectedCategoryId = remember { mutableStateOf<String?>(null) }
    val categoriesWithChannels = remember(categories, channels) {
        categories.filter { category -> channels.any { it.categoryId == category.categoryId } }
    }
    // The category is chosen in this order: the selected channel's category, then the current one,
    // then the first non-empty category. Unlike mobile, the current category is kept even when it
    // no longer has channels.
    LaunchedEffect(selectedChannelId, categoriesWithChannels) {
        selectedCategoryId.value = selectedChannelId?.let { id -> channels.firstOrNull { it.streamId == id }?.categoryId }
            ?: selectedCategoryId.value
            ?: categoriesWithChannels.firstOrNull()?.categoryId
    }
    // Not remembered, so it is recomputed on every recomposition.
    val visibleChannels = selectedCategoryId.value?.let { id -> channels.filter { it.categoryId == id } } ?: channels

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (isCatchupAvailable) "RATTRAPAGE" else "GUIDE TV", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(16.dp))
            Text(title, color = MaterialTheme.colorScheme.primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The initial index puts the selected day first in view. It is read only when the list
        // state is first created, so later day changes do not scroll this row.
        LazyRow(
            state = rememberLazyListState(initialFirstVisibleItemIndex = selectedDay),
            contentPadding = PaddingValues(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(dayNames.size) { dayIndex ->
                FilterChip(selected = selectedDay == dayIndex, onClick = { onDaySelected(dayIndex) }, label = { Text(dayNames[dayIndex], maxLines = 1) })
            }
        }
        if (categoriesWithChannels.isNotEmpty()) {
            LazyRow(contentPadding = PaddingValues(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    categoriesWithChannels.size,
                    key = CategoryItemKeyAt({ it.categoryId }, categoriesWithChannels),
                    contentType = CategoryItemContentTypeAt(NullCategoryContentType, categoriesWithChannels),
                ) { CategoryChipItem(categoriesWithChannels, selectedCategoryId)(this, it) }
            }
        }
        // Three weighted columns: channels 0.7, programmes 1.4 and details 1.1. When no channel is
        // visible, the other two share the width.
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            if (visibleChannels.isNotEmpty()) {
                LazyColumn(modifier = Modifier.weight(0.7f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(
                        visibleChannels.size,
                        key = ChannelItemKeyAt({ it.streamId }, visibleChannels),
                        contentType = ChannelItemContentTypeAt(NullChannelContentType, visibleChannels),
                    ) { ChannelChipItem(visibleChannels, selectedChannelId, onChannelSelected)(this, it) }
                }
            }
            Column(modifier = Modifier.weight(1.4f).fillMaxHeight()) {
                selectedProgram?.let { program ->
                    val label = programTitle(program)
                    if (label.isNotBlank()) Text(label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
                if (displayed.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("Aucun programme disponible", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                } else {
                    // The focus requester exists only while the list is shown. After each change
                    // of channel or day, focus moves into the programme list.
                    val programsFocus = remember { FocusRequester() }
                    LaunchedEffect(selectedChannelId, selectedDay) {
                        // Waits one frame so the LazyColumn carrying the requester is laid out
                        // before focus is requested.
                        withFrameNanos {}
                        requestFocusSafely(programsFocus)
                    }
                    LazyColumn(
                        modifier = Modifier.focusRequester(programsFocus),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(vertical = 8.dp),
                    ) {
                        items(displayed.size, contentType = MobileCatchupItemsContentType(EpgProgramToNull, displayed)) { index ->
                            MobileCatchupItemContent(
                                displayed,
                                selectedProgram,
                                isPlayable,
                                decodeText,
                                { program ->
                                    selectedProgram = program
                                    // Selection passes the clamped day index to the caller.
                                    onProgramSelected(program, selectedDay)
                                },
                                onPlayCatchup,
                            )(this, index)
                        }
                    }
                }
            }
            // videoUrl is null here, so the panel shows the channel image rather than a preview. A
            // null selection makes isPlayable false through the == true comparison.
            CatchupDetailsPanel(
                channelName = title,
                imageUrl = imageUrl,
                program = selectedProgram,
                decodeText = decodeText,
                videoUrl = null,
                isPlayable = selectedProgram?.let(isPlayable) == true,
                onWatchLive = onWatchLive,
                onPlay = { selectedProgram?.let(onPlayCatchup) },
                modifier = Modifier.weight(1.1f),
            )
        }
    }
}
