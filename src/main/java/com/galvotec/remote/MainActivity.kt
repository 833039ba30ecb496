/*
 * Builds the app's single screen in Compose and routes user actions to the application's session,
 * signaling, identity and favorites objects. Root observes the session UI state and the signaling
 * state, then shows one of four screens: the license card, home, the viewer or the hosting screen.
 * Session sheets and dialogs are drawn on top of that screen. Two activity-result launchers send
 * the screen-capture consent and picked files back into the sessions object. In the viewer, the
 * gesture code, surface layout, cursor drawing and companion helpers all share the box, frame, pan
 * and zoom states, so they agree on one mapping between pixels and the remote frame.
 */
package com.galvotec.remote

import android.media.projection.MediaProjectionManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.automirrored.rounded.ScreenShare
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.KeyboardHide
import androidx.compose.material.icons.rounded.Monitor
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material.icons.rounded.ZoomOutMap
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.roundToInt
import org.json.JSONArray

/** Colores de marca. */
private val Bg = Color(0xFF0B1020)
private val Panel = Color(0xFF121A2E)
private val Line = Color(0xFF223050)
/**
 * Brand, Bad and Muted are internal so other files in the module can use them, while the remaining
 * colors stay private to this file.
 */
internal val Brand = Color(0xFF2F6BFF)
private val Ok = Color(0xFF22C55E)
internal val Bad = Color(0xFFEF4444)
private val Warn = Color(0xFFF59E0B)
internal val Muted = Color(0xFF8B97B3)

/** Añade desplazamiento vertical con un estado de scroll recordado. */
@Composable
private fun Modifier.verticalScrollCompat(): Modifier =
    this.then(Modifier.verticalScroll(rememberScrollState()))

/** La pantalla: inicio, tarjeta de activación, visor, anfitrión, hojas y diálogos. */
class MainActivity : ComponentActivity() {
    // Casts the application object to App on every access, so the manifest must declare App as the
    // application class or this throws.
    val app: App get() = application as App

    // Permiso de captura de pantalla (MediaProjection) para aceptar la solicitud entrante.
    private val projection = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data
        // The incoming request is accepted only when the user grants capture and the result
        // carries an Intent; a denial or missing data rejects it.
        if (r.resultCode == RESULT_OK && data != null) app.sessions.acceptWithProjection(data) else app.sessions.reject()
    }
    // A cancelled picker gives a null uri and is ignored, and the file is also dropped when there
    // is no current session or it has no file transfers.
    private val pickFile = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) app.sessions.extras?.files?.send(uri)
    }

    // Starts the system screen-capture consent screen; the answer arrives in the projection
    // callback above.
    fun requestProjection() =
        projection.launch(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Dark theme that maps the brand palette onto the Material primary, background and
            // surface roles.
            MaterialTheme(colorScheme = darkColorScheme(primary = Brand, onPrimary = Color.White, background = Bg, surface = Panel)) { Root() }
        }
    }

    // Screen selection goes by the session UI state first; only when no session is viewing or
    // hosting does the signaling and license state decide between the license card and home.
    @Composable
    private fun Root() {
        // Kept as a State rather than a delegated value so HomeScreen and the license effect can
        // read the current value themselves.
        val sig = app.signaling.state.collectAsState()
        val ui by app.sessions.ui.collectAsState()
        val notice by app.sessions.notice.collectAsState()
        // Name of the open bottom sheet: "chat", "files" or any other string for device info; null
        // means closed.
        val sheet = remember { mutableStateOf<String?>(null) }
        val snack = remember { SnackbarHostState() }
        // Saveable, so a half-typed code survives activity recreation, unlike the other remembered
        // values here.
        val code = rememberSaveable { mutableStateOf("") }
        val localErr = remember { mutableStateOf<String?>(null) }
        // Verification flag shared with the license card and its effect; together with the
        // signaling state it keeps the card on screen until a verdict.
        val waiting = remember { mutableStateOf(false) }
        val rejection by app.signaling.rejection.collectAsState()
        // Keyed on each verdict too: a repeated refusal leaves the state at REJECTED.
        LaunchedEffect(sig.value, rejection) { LicenseCardSignatureEffect(sig, waiting) }
        // Cada aviso se muestra una vez y se borra.
        LaunchedEffect(notice) { notice?.let { snack.showSnackbar(it); app.sessions.notice.value = null } }
        // Read directly during composition; the effect below closes any open sheet whenever this
        // reference changes.
        val extras = app.sessions.extras
        // Las hojas son de la sesión: otra sesión (o ninguna) las cierra.
        LaunchedEffect(extras) { sheet.value = null }
        Scaffold(
            containerColor = Bg,
            snackbarHost = { SnackbarHost(snack) { Snackbar(containerColor = Line) { SnackbarMessage(it.visuals.message)() } } },
        ) { pad ->
            Box(Modifier.fillMaxSize().padding(pad)) {
                // Incoming requests also fall into the else branch, so the dialog further down is
                // drawn over the home or license screen.
                when (val u = ui) {
                    is Ui.Viewing -> ViewerScreen(u, sheet)
                    is Ui.Hosting -> HostingScreen(u, sheet)
                    // La tarjeta sigue a la vista mientras se verifica un código, hasta el veredicto.
                    else -> if (sig.value == SigState.REJECTED || (waiting.value && sig.value != SigState.ONLINE))
                        // Example: after a code is submitted, waiting is true and the state is
                        // CONNECTING, so the card stays; once the state is ONLINE the home screen
                        // replaces it. A REJECTED state always shows the card with the server's
                        // message.
                        LicenseScreen(rejection?.msg.orEmpty(), code, localErr, waiting) else HomeScreen(u, sig)
                }
                val name = sheet.value
                // A sheet needs both a chosen name and live session extras, so it can never
                // outlive its session.
                if (extras != null && name != null) Sheet(name, ui, extras, sheet)
            }
        }
        (ui as? Ui.Incoming)?.let { inc ->
            AlertDialog(
                onDismissRequest = IncomingSessionDialogDismiss,
                title = { Text("Solicitud de asistencia") },
                text = { IncomingSessionDialogText(inc)() },
                confirmButton = { Button(onClick = IncomingSessionDialogAcceptClick(this)) { Text("Aceptar") } },
                dismissButton = { TextButton(onClick = IncomingSessionDialogRejectClick(this)) { Text("Rechazar") } },
            )
        }
        // Drawn outside the Scaffold so the incoming-file prompt shows on any screen while a
        // session has file transfers.
        extras?.files?.let { IncomingFileDialog(it) }
    }

    // Centers the license card in a scrolling column so it stays reachable when the keyboard
    // shrinks the window.
    @Composable
    private fun LicenseScreen(msg: String, code: MutableState<String>, localErr: MutableState<String?>, waiting: MutableState<Boolean>) {
        Column(Modifier.fillMaxSize().verticalScrollCompat().padding(16.dp), verticalArrangement = Arrangement.Center) {
            Card(colors = CardDefaults.cardColors(containerColor = Panel)) {
                with(MainActivityLicenseCard2(msg, code, localErr, waiting, this@MainActivity)) { invoke() }
            }
        }
    }

    // Connection requests from the card are not made inline; they go through pendingConnect and
    // the effect below.
    @Composable
    private fun HomeScreen(ui: Ui, sig: State<SigState>) {
        // Saveable like the license code, and also handed to the history column so it can fill in
        // the target ID.
        val target = rememberSaveable { mutableStateOf("") }
        // The unattended flag and its password use plain remember, so both reset when the activity
        // is recreated.
        val unattended = remember { mutableStateOf(false) }
        val unattPass = remember { mutableStateOf("") }
        val pendingConnect = remember { mutableStateOf<Pair<String, String?>?>(null) }
        val favs = app.favorites.items.collectAsState()
        val history = app.sessions.history.collectAsState()
        // The effect restarts whenever the pending pair changes, and connect runs inside that
        // effect's coroutine.
        LaunchedEffect(pendingConnect.value) {
            val (id, pwd) = pendingConnect.value ?: return@LaunchedEffect
            // Cleared before connecting so the key goes back to null; without this, asking again
            // for the same ID and password would leave the key unchanged and the effect would not
            // run again.
            pendingConnect.value = null
            app.sessions.connect(id, pwd)
        }
        // remoteId is read from preferences and is not observable, so it is re-read on each
        // signaling state change, which shows a newly finished registration once the state moves.
        val myId = remember(sig.value) { app.identity.remoteId }
        Column(Modifier.fillMaxSize().verticalScrollCompat().padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(getString(R.string.app_name), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Card(colors = CardDefaults.cardColors(containerColor = Panel)) {
                Column(Modifier.padding(20.dp)) {
                    Text("Tu ID", color = Muted, fontSize = 13.sp)
                    // No registration yet shows placeholder dashes instead of a formatted ID.
                    Text(myId?.let { RemoteIdFmt.format(it) } ?: "— — —", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                    // Only ONLINE is green and only CONNECTING is amber; every other state shows
                    // red with the no-server label.
                    val (dot, label) = when (sig.value) {
                        SigState.ONLINE -> Ok to "En línea"
                        SigState.CONNECTING -> Warn to "Conectando…"
                        else -> Bad to "Sin conexión con el servidor"
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(8.dp).background(dot, CircleShape))
                        Spacer(Modifier.width(8.dp))
                        Text(label, color = Muted, fontSize = 13.sp)
                    }
                }
            }
            Card(colors = CardDefaults.cardColors(containerColor = Panel)) {
                HomeScreenConnectCard(ui, target, unattended, unattPass, pendingConnect, sig, favs, this@MainActivity)(this)
            }
            Card(colors = CardDefaults.cardColors(containerColor = Panel)) { HomeScreenHistoryColumn(history, this@MainActivity, target) }
        }
    }

    // Shared row layout: the icon and text column take the width, and the optional trailing
    // content sits at the end.
    @Composable
    fun ListRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit, trailing: (@Composable () -> Unit)? = null) {
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = Brand)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = Color.White, fontSize = 15.sp)
                Text(subtitle, color = Muted, fontSize = 12.sp)
            }
            trailing?.invoke()
        }
    }

    @Composable
    private fun HostingScreen(u: Ui.Hosting, sheet: MutableState<String?>) {
        val reconnecting by app.sessions.reconnecting.collectAsState()
        // Remembered once so the same click action object is reused across recompositions.
        val onSheet = remember { OpenSheetAction(sheet) }
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon is green once the session is live and amber while it is still connecting.
            Icon(Icons.AutoMirrored.Rounded.ScreenShare, null, Modifier.size(56.dp), tint = if (u.live) Ok else Warn)
            Text(if (u.live) "Compartiendo pantalla con ${u.peerName}" else "Conectando con ${u.peerName}…",
                color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            if (reconnecting) Text("Reconectando…", color = Warn)
            // The text depends on ControlService.enabled to tell the user whether the technician
            // can also control the phone.
            Text(if (ControlService.enabled) "El técnico puede ver y controlar este teléfono." else "El técnico puede ver este teléfono.", color = Muted)
            Row {
                // The chat button and its unread badge appear only while session extras exist; the
                // files button is always shown.
                app.sessions.extras?.let { e ->
                    Box { ViewerChatIconButton(onSheet) { Icon(Icons.AutoMirrored.Rounded.Chat, "Chat", tint = Color.White) }; ViewerUnreadBadge(e.unread.collectAsState()) }
                }
                IconButton(onClick = { onSheet("files") }) { Icon(Icons.Rounded.Folder, "Archivos", tint = Color.White) }
            }
            // Ends with reason "user", which the REASONS map below shows in the history as
            // "finalizada".
            Button(onClick = { app.sessions.endLocal("user") }, colors = ButtonDefaults.buttonColors(containerColor = Bad)) { Text("Terminar sesión") }
        }
    }

    @Composable
    private fun ViewerScreen(u: Ui.Viewing, sheet: MutableState<String?>) {
        val session = u.session
        val view = session.view.collectAsState()
        // The "visor" preferences only seed the trackpad mode below; the toggle action receives
        // them so it can store the new choice.
        val prefs = remember { getSharedPreferences("visor", MODE_PRIVATE) }
        // Pixel size of the black viewer box, updated by onSizeChanged.
        val box = remember { mutableStateOf(IntSize.Zero) }
        // Size of the remote frame, filled in by the surface factory and used by the layout, the
        // cursor and norm.
        val frame = remember { mutableStateOf(IntSize.Zero) }
        // Pan in box pixels, kept by clampPan between box·(1-zoom) and 0 on each axis.
        val pan = remember { mutableStateOf(Offset.Zero) }
        val zoom = remember { mutableFloatStateOf(1f) }
        // Trackpad (mouse) mode draws a local pointer at curPos instead of the remote cursor
        // position.
        val trackpad = remember { mutableStateOf(prefs.getBoolean("trackpad", false)) }
        // Normalized pointer for trackpad mode, starting at the center of the remote frame.
        val curPos = remember { mutableStateOf(Offset(0.5f, 0.5f)) }
        val kb = remember { mutableStateOf(false) }
        val barOpen = remember { mutableStateOf(true) }
        val favDialog = remember { mutableStateOf(false) }
        val reconnecting by app.sessions.reconnecting.collectAsState()
        val kbScope = rememberCoroutineScope()
        val dens = LocalDensity.current.density
        val onSheet = remember { OpenSheetAction(sheet) }
        // One snapshot of the view state, so the cursor, toolbar and status line read the same
        // values in a pass.
        val v = view.value
        Box(Modifier.fillMaxSize().background(Color.Black).onSizeChanged { box.value = it }
            .pointerInput(session) { viewerPointerInput(dens, session, kbScope, box, frame, pan, zoom, trackpad, curPos, kb) }) {
            // Keying on the session builds a new surface view for each session, so the factory and
            // release callbacks always match the same session.
            key(session) {
                // The layout modifier sizes and places the surface from box, frame, pan and zoom,
                // the same inputs the cursor and norm use.
                AndroidView(factory = ViewerSurfaceFactory(session, frame), onRelease = ViewerSurfaceDispose(session),
                    modifier = Modifier.layout(ViewerFrameMeasurePolicy(box, frame, pan, zoom)))
            }
            // Cursor: la forma remota en su punto activo, o la flecha; en modo mouse, el puntero propio.
            val pos = if (trackpad.value) curPos.value else Offset(v.cursorX, v.cursorY)
            // A negative coordinate means there is no position to draw, so the cursor is skipped
            // even when it is marked visible.
            if ((trackpad.value || v.cursorVisible) && pos.x >= 0f && pos.y >= 0f) {
                // The four values are used as the frame's left, top, width and height in box
                // pixels.
                val r = viewerScreenRect(box, frame, pan, zoom)
                val shape = v.cursorShape
                // The bitmap is converted again only when the remote cursor shape changes.
                val img = remember(shape) { shape?.asImageBitmap() }
                // Only a remote shape has a hotspot; the default arrow is placed by its top-left
                // corner.
                val hot = if (img != null) IntOffset(v.cursorHotX, v.cursorHotY) else IntOffset.Zero
                val draw: (DrawScope) -> Unit = img?.let { ViewerImageDraw(it) } ?: ViewerCursorDraw
                // A remote shape gets its bitmap's pixel size converted to dp so it draws one to
                // one; the arrow is a fixed 22 dp.
                val sizeDp = with(LocalDensity.current) { if (img != null) IntSize(img.width, img.height).let { it.width.toDp() to it.height.toDp() } else 22.dp to 22.dp }
                // Example: r = [100, 50, 800, 600], pos = (0.5, 0.25) and hotspot (4, 4) give an
                // offset of (100+400-4, 50+150-4) = (496, 196).
                Canvas(Modifier.offset { IntOffset((r[0] + pos.x * r[2]).roundToInt() - hot.x, (r[1] + pos.y * r[3]).roundToInt() - hot.y) }
                    .size(sizeDp.first, sizeDp.second), onDraw = draw)
            }
            // The overlay sits over the frame without blocking the toolbar, which is drawn after
            // it.
            if (reconnecting) Text("Reconectando…", Modifier.align(Alignment.Center).background(Panel, RoundedCornerShape(12.dp)).padding(16.dp), color = Color.White)
            // The hidden text field is composed only while the keyboard toggle is on, so closing
            // it removes focus and the IME.
            if (kb.value) RemoteKeyboard(session, Modifier.align(Alignment.BottomStart))
            // The semi-transparent toolbar scrolls sideways on narrow screens; hiding it leaves
            // only a small expand button at the top end.
            if (barOpen.value) Column(Modifier.align(Alignment.TopCenter).fillMaxWidth().background(Bg.copy(alpha = 0.85f))) {
                Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = ViewerTrackpadToggle(prefs, this@MainActivity, trackpad)) { ViewerTrackpadIcon(trackpad) }
                    IconButton(onClick = ViewerKeyboardToggle(kb)) { Icon(Icons.Rounded.Keyboard, "Teclado", tint = Color.White) }
                    if (kb.value) IconButton(onClick = ViewerCloseKeyboardAction(kb)) { Icon(Icons.Rounded.KeyboardHide, "Cerrar teclado", tint = Color.White) }
                    IconButton(onClick = ViewerResetZoom(zoom, pan)) { Icon(Icons.Rounded.ZoomOutMap, "Restablecer zoom", tint = Color.White) }
                    // Switching displays is offered only when the remote side reports more than
                    // one display.
                    if (v.displays.size > 1) IconButton(onClick = ViewerNextDisplay(session, view)) { Icon(Icons.Rounded.Monitor, "Siguiente pantalla", tint = Color.White) }
                    TextButton(onClick = ViewerFpsToggle(session, this@MainActivity, this@MainActivity, view)) { ViewerFpsText(view) }
                    IconButton(onClick = ViewerPasteClipboard(this@MainActivity, this@MainActivity, session)) { Icon(Icons.Rounded.ContentPaste, "Pegar portapapeles", tint = Color.White) }
                    IconButton(onClick = ViewerInfoAction(session, onSheet)) { Icon(Icons.Rounded.Info, "Información", tint = Color.White) }
                    IconButton(onClick = ViewerFilesAction(onSheet)) { Icon(Icons.Rounded.Folder, "Archivos", tint = Color.White) }
                    app.sessions.extras?.let { e ->
                        Box { ViewerChatIconButton(onSheet) { Icon(Icons.AutoMirrored.Rounded.Chat, "Chat", tint = Color.White) }; ViewerUnreadBadge(e.unread.collectAsState()) }
                    }
                    IconButton(onClick = ViewerFavDialogOpen(favDialog)) { Icon(Icons.Rounded.StarBorder, "Añadir a favoritos", tint = Color.White) }
                    IconButton(onClick = { app.sessions.endLocal("user") }) { Icon(Icons.Rounded.CallEnd, "Desconectar", tint = Bad) }
                    IconButton(onClick = ViewerBarClose(barOpen)) { Icon(Icons.Rounded.ExpandLess, "Ocultar barra", tint = Color.White) }
                }
                // An empty route shows an ellipsis until a route is known.
                Text("${session.peerName} · ${v.route.ifEmpty { "…" }} · ${v.rttMs} ms · ${v.autoKbps} kbps",
                    Modifier.padding(start = 12.dp, bottom = 6.dp), color = Muted, fontSize = 11.sp)
            } else IconButton(onClick = ViewerBarOpen(barOpen), modifier = Modifier.align(Alignment.TopEnd)) {
                Icon(Icons.Rounded.ExpandMore, "Mostrar barra", tint = Color.White)
            }
        }
        // The dialog saves under u.peerId, so the favorite keeps the peer's ID whatever name is
        // typed.
        if (favDialog.value) {
            // Remembered only while the dialog is shown, so each opening starts again from the
            // peer's name.
            val name = remember { mutableStateOf(session.peerName) }
            AlertDialog(
                onDismissRequest = { favDialog.value = false },
                title = { Text("Añadir a favoritos") },
                text = { OutlinedTextField(name.value, { name.value = it }, label = { Text("Nombre") }, singleLine = true) },
                confirmButton = { Button(onClick = { app.favorites.add(u.peerId, name.value); favDialog.value = false }) { Text("Guardar") } },
                dismissButton = { TextButton(onClick = { favDialog.value = false }) { Text("Cancelar") } },
            )
        }
    }

    /** Teclado hacia el otro equipo: lo escrito va como texto; Borrar y Enter, como teclas. */
    @Composable
    private fun RemoteKeyboard(session: ViewerSession, modifier: Modifier) {
        // Lets the launch effect focus this invisible field so the soft keyboard opens for it.
        val focus = remember { FocusRequester() }
        val keyboard = LocalSoftwareKeyboardController.current
        BasicTextField(
            value = "",
            onValueChange = { if (it.isNotEmpty()) session.text(it) },
            modifier = modifier.size(1.dp).focusRequester(focus).onPreviewKeyEvent { e ->
                val k = when (e.key) { Key.Backspace -> "Backspace"; Key.Enter -> "Enter"; else -> null }
                // Sent on key down only, so one press sends one key even though the key up is
                // caught as well.
                if (k != null && e.type == KeyEventType.KeyDown) session.key(k)
                // Returning true for both the down and up events keeps the empty local field from
                // handling these keys.
                k != null
            },
            keyboardOptions = KeyboardOptions(autoCorrect = false, imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { session.key("Enter") }),
        )
        // Runs once when the field enters composition: it takes focus, then asks for the soft
        // keyboard.
        LaunchedEffect(Unit) { focus.requestFocus(); keyboard?.show() }
    }

    @Composable
    private fun BoxScope.Sheet(name: String, ui: Ui, extras: SessionExtras, sheet: MutableState<String?>) {
        // Anchored to the bottom of the root Box and 60% of its height, so the screen behind stays
        // partly visible.
        Surface(Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.6f), color = Panel,
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(when (name) { "chat" -> "Chat"; "files" -> "Archivos"; else -> "Información del equipo" },
                        Modifier.weight(1f), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    IconButton(onClick = CloseSheetAction(sheet)) { Icon(Icons.Filled.Close, "Cerrar", tint = Color.White) }
                }
                // Any name other than "chat" or "files" shows device info; "files" shows nothing
                // when the session has no transfers.
                when (name) {
                    "chat" -> ChatPane(ui, extras)
                    "files" -> extras.files?.let { FilesPane(it) }
                    else -> InfoPane(extras)
                }
            }
        }
    }

    @Composable
    private fun ColumnScope.ChatPane(ui: Ui, extras: SessionExtras) {
        // Each line is a pair of a mine flag and the text.
        val lines by extras.chat.collectAsState()
        // Con el chat abierto no hay mensajes sin leer.
        LaunchedEffect(lines.size) { extras.unread.value = 0 }
        val text = remember { mutableStateOf("") }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Own messages are right-aligned in the brand color; the peer's are left-aligned in
            // the line color.
            items(lines) { (mine, t) ->
                Box(Modifier.fillMaxWidth().wrapContentWidth(if (mine) Alignment.End else Alignment.Start)) {
                    Text(t, Modifier.background(if (mine) Brand else Line, RoundedCornerShape(12.dp)).padding(horizontal = 10.dp, vertical = 6.dp), color = Color.White)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text.value, { text.value = it }, Modifier.weight(1f), placeholder = { Text("Escribe un mensaje") }, singleLine = true)
            // A viewer sends through its own session; any other state sends through the host chat.
            // The field is cleared after sending.
            IconButton(onClick = {
                if (ui is Ui.Viewing) ui.session.sendChat(text.value) else app.sessions.sendHostChat(text.value)
                text.value = ""
            }) { Icon(Icons.AutoMirrored.Rounded.Send, "Enviar", tint = Brand) }
        }
    }

    @Composable
    private fun ColumnScope.FilesPane(files: FileTransfers) {
        val list by files.list.collectAsState()
        // The picked file reaches the transfers through the pickFile callback, not through this
        // pane.
        Button(onClick = { pickFile.launch("*/*") }) { Text("Enviar un archivo") }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed by fid so each row keeps its identity as the transfer list updates.
            items(list, key = { it.fid }) { t ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text((if (t.outgoing) "↑ " else "↓ ") + t.name, color = Color.White)
                        // Unknown states are shown raw, and a non-empty message is added. Example:
                        // 524288 of 1048576 in "run" reads "512.0 KB de 1.0 MB · en curso".
                        Text("${fmtSize(t.bytes)} de ${fmtSize(t.size)} · ${STATES[t.state] ?: t.state}" + if (t.msg.isNotEmpty()) " · ${t.msg}" else "",
                            color = Muted, fontSize = 12.sp)
                        // A zero-size file shows a full bar instead of dividing by zero.
                        if (t.state == "run") LinearProgressIndicator(progress = { if (t.size > 0) t.bytes.toFloat() / t.size else 1f }, Modifier.fillMaxWidth())
                    }
                    // Cancel is offered only while a transfer waits or runs.
                    if (t.state == "wait" || t.state == "run") IconButton(onClick = { files.cancel(t.fid) }) { Icon(Icons.Filled.Close, "Cancelar", tint = Color.White) }
                }
            }
        }
    }

    @Composable
    private fun InfoPane(extras: SessionExtras) {
        val info by extras.info.collectAsState()
        val i = info
        // Until the peer's info arrives, only the placeholder is shown and the pane returns early.
        if (i == null) { Text("Pidiendo los datos del equipo…", color = Muted); return }
        Text("Modelo: ${i.optString("model")}", color = Color.White)
        Text("Android ${i.optString("android")} · pantalla ${i.optString("screen")}", color = Color.White)
        // A missing "ips" array becomes empty, which leaves "IP: " with nothing after it.
        val ips = i.optJSONArray("ips") ?: JSONArray()
        Text("IP: " + (0 until ips.length()).joinToString(", ", transform = InfoPaneIpsTransform(ips)), color = Color.White)
    }

    @Composable
    private fun IncomingFileDialog(files: FileTransfers) {
        val list by files.list.collectAsState()
        // Only the first transfer waiting for an answer is asked about; once its state changes,
        // the next one in "ask" gets the dialog.
        val ask = list.firstOrNull { it.state == "ask" } ?: return
        AlertDialog(
            onDismissRequest = IncomingFileDialogDismiss,
            title = { Text("Archivo entrante") },
            text = { IncomingFileDialogText(ask) },
            confirmButton = { IncomingFileDialogAcceptButton(files, ask) },
            dismissButton = { IncomingFileDialogRejectButton(files, ask) },
        )
    }

    // Static lookup tables and pure helpers, so gesture and drawing code can use them without the
    // activity.
    companion object {
        // Motivos de fin de sesión del historial.
        val REASONS = mapOf(
            "user" to "finalizada", "error" to "terminó por un error", "timeout" to "sin respuesta",
            "peer_offline" to "se perdió la conexión", "cancelled" to "cancelada")
        /**
         * Labels for transfer states; FilesPane shows any other state string unchanged.
         */
        private val STATES = mapOf("ask" to "pendiente", "wait" to "en espera", "run" to "en curso", "done" to "listo", "fail" to "falló")

        /**
         * Binary thresholds with one decimal place, formatted in the default locale. Example: 1536
         * gives "1.5 KB" and 1023 gives "1023 B".
         */
        fun fmtSize(b: Long): String = when {
            b < 1024 -> "$b B"
            b < 1024 * 1024 -> "%.1f KB".format(b / 1024.0)
            b < 1024L * 1024 * 1024 -> "%.1f MB".format(b / (1024.0 * 1024))
            else -> "%.1f GB".format(b / (1024.0 * 1024 * 1024))
        }

        /** Punto de la caja → coordenadas normalizadas (0..1) del frame remoto. */
        fun norm(box: MutableState<IntSize>, frame: MutableState<IntSize>, pan: MutableState<Offset>, zoom: MutableFloatState, p: Offset): Offset {
            // Uses the same rectangle as the cursor drawing, so a touch maps back to where the
            // cursor would be drawn.
            val r = viewerScreenRect(box, frame, pan, zoom)
            // Example: r = [100, 50, 800, 600] and p = (500, 200) give (0.5, 0.25); touches
            // outside the frame are clamped to its edge.
            return Offset(((p.x - r[0]) / r[2]).coerceIn(0f, 1f), ((p.y - r[1]) / r[3]).coerceIn(0f, 1f))
        }

        /** Con zoom, el contenido siempre cubre la caja: el pan queda entre caja·(1-zoom) y 0. */
        fun clampPan(box: MutableState<IntSize>, off: Offset, scale: Float) = Offset(
            off.x.coerceIn(box.value.width * (1 - scale), 0f), off.y.coerceIn(box.value.height * (1 - scale), 0f))

        /** Con zoom, mueve la vista para que el cursor del modo mouse quede al menos 32 dp dentro de la caja. */
        fun follow(dens: Float, zoom: MutableFloatState, cur: MutableState<Offset>, box: MutableState<IntSize>,
                   frame: MutableState<IntSize>, pan: MutableState<Offset>) {
            // At zoom 1 or below there is nothing to follow, so the pan is left as it is.
            if (zoom.floatValue <= 1f) return
            val r = viewerScreenRect(box, frame, pan, zoom)
            val m = 32f * dens
            // Gives the move that brings p back into [m, size-m]. Example: width 1000, density 2,
            // so m = 64; a cursor at 980 gives 1000-64-980 = -44.
            fun shift(p: Float, size: Int) = when { p < m -> m - p; p > size - m -> size - m - p; else -> 0f }
            val d = Offset(shift(r[0] + cur.value.x * r[2], box.value.width), shift(r[1] + cur.value.y * r[3], box.value.height))
            // The move is clamped again so the zoomed content still covers the box, which can
            // leave the cursor nearer an edge than the margin.
            if (d != Offset.Zero) pan.value = clampPan(box, pan.value + d, zoom.floatValue)
        }
    }
}
