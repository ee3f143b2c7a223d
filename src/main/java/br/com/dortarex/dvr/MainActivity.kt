/*
 * Runs the whole app inside one WebView that only navigates https pages on the internal hosts and
 * hands other links and downloads to outside activities. onCreate puts the WebView in a
 * SwipeRefreshLayout beneath a hidden error screen, configures it, fetches the push token and then
 * loads either a push target or the /mobile start page. The WebViewClient callbacks share
 * falhaPaginaPrincipal and limpandoLogout. A main-frame error keeps the error screen up, and a
 * logout URL marks the session so that history, cache, storage and cookies are wiped once
 * /login?logout=1 finishes. The token is injected into the page after each page load, and the page
 * calls back through the DVRNativePush bridge.
 */
package br.com.dortarex.dvr

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

private const val TAG_DIAGNOSTICO = "DvrWebView"

// Hosts internos do app.
private const val HOST_PADRAO = "dvr.cameras.example"
/**
 * ehHostInterno compares the lowercased host against this set, so entries must be written in
 * lowercase.
 */
private val HOSTS_INTERNOS = setOf("dvr.cameras.example")

// Guarda o host ativo entre sessões.
private const val PREFS_APP = "app"
private const val PREF_HOST_ATIVO = "host_ativo"

/**
 * A null host becomes null, which is never in the set, so the result is false.
 */
private fun ehHostInterno(host: String?): Boolean =
    host?.lowercase() in HOSTS_INTERNOS

private fun hostAtivo(ctx: Context): String {
    // Usa o host salvo se for interno; senão, o HOST_PADRAO.
    val salvo = ctx.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE).getString(PREF_HOST_ATIVO, null)
    // salvo is non-null here because ehHostInterno returns false for null. An empty preference or
    // a host no longer listed falls back to HOST_PADRAO.
    return if (ehHostInterno(salvo)) salvo!!.lowercase() else HOST_PADRAO
}

private fun salvarHostAtivo(ctx: Context, host: String?) {
    val normalizado = host?.lowercase() ?: return
    // Writes only for an internal host that differs from the current one, so onPageStarted does
    // not rewrite preferences on every page load.
    if (!ehHostInterno(normalizado) || normalizado == hostAtivo(ctx)) return
    ctx.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE).edit().putString(PREF_HOST_ATIVO, normalizado).apply()
}

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var telaErro: LinearLayout

    /**
     * Set before the process is killed on leaving /central-assinante, so further navigations in
     * the meantime do not trigger it again.
     */
    private var reconstrucaoAgendada = false
    /**
     * Holds a download while the storage permission dialog is open. If a second download starts
     * during the dialog, it replaces the first.
     */
    private var downloadPendente: DownloadPendente? = null
    /**
     * Set by onPageStarted on a logout URL and cleared by limparAposLogout.
     */
    private var limpandoLogout = false
    /**
     * True after a main-frame load error; it stops onPageFinished from hiding the error screen. It
     * is reset by every page start, pull-to-refresh and retry.
     */
    private var falhaPaginaPrincipal = false

    /**
     * Registered as a property initializer, before the activity starts, as the result API
     * requires. Whatever the user answers, the token is then sent if the page is internal and push
     * is not switched off.
     */
    private val solicitarPermissaoNotificacoes = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        registrarTokenPushNaPagina()
    }

    private val solicitarPermissaoDownload = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedida ->
        val pendente = downloadPendente
        // Cleared before use so it cannot be replayed. A grant with nothing pending does nothing,
        // and a denial shows a toast.
        downloadPendente = null

        if (concedida && pendente != null) {
            iniciarDownload(pendente)
        } else if (!concedida) {
            Toast.makeText(this, "Permissão necessária para salvar em Downloads.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val paramsPreencher = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        webView = WebView(this)
        refreshLayout = SwipeRefreshLayout(this).apply {
            addView(webView)
        }
        telaErro = criarTelaErro()

        val raiz = FrameLayout(this).apply {
            addView(refreshLayout, paramsPreencher)
            // Added after refreshLayout, so the error screen draws on top of the WebView when
            // visible.
            addView(telaErro, paramsPreencher)
        }
        setContentView(raiz)

        // configurarWebView restores saved WebView state. The launch intent is read only on a
        // fresh start below, so a restored page is not replaced.
        configurarWebView(savedInstanceState)
        atualizarTokenPush()
        solicitarIsencaoOtimizacaoBateria()

        refreshLayout.setOnRefreshListener {
            falhaPaginaPrincipal = false
            webView.reload()
        }
        // A pull starts a refresh only when the page is at its top; canScrollVertically(-1) is
        // true while content can still scroll up.
        refreshLayout.setOnChildScrollUpCallback { _, _ ->
            webView.canScrollVertically(-1)
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else {
                    // On the first page, the callback disables itself and re-dispatches so the
                    // default back handling runs.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        if (savedInstanceState == null) {
            abrirPushOuInicio(intent)
        }
    }

    private fun criarTelaErro(): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(0xFF15151A.toInt())
            visibility = View.GONE
            val texto = TextView(this@MainActivity).apply {
                text = "Não foi possível conectar ao sistema.\nVerifique sua internet e tente novamente."
                setTextColor(0xFFE9E9EE.toInt())
                textSize = 15f
                gravity = Gravity.CENTER
                setPadding(48, 0, 48, 32)
            }
            val botao = Button(this@MainActivity).apply {
                text = "Tentar novamente"
                setOnClickListener {
                    telaErro.visibility = View.GONE
                    falhaPaginaPrincipal = false
                    val url = webView.url
                    // With no URL loaded yet, the start page is loaded; otherwise the failed page
                    // is reloaded.
                    if (url.isNullOrBlank()) webView.loadUrl(urlBase()) else webView.reload()
                }
            }
            val versao = TextView(this@MainActivity).apply {
                text = "Versão ${versaoDoApp()}"
                setTextColor(0x88E9E9EE.toInt())
                textSize = 11f
                gravity = Gravity.CENTER
                setPadding(0, 32, 0, 0)
            }
            addView(texto)
            addView(botao)
            addView(versao)
        }
    }

    /** Mostra a versão instalada na tela de erro. */
    private fun versaoDoApp(): String {
        // longVersionCode exists from API 28; older versions widen the int versionCode. For
        // example, versionName 1.2 and code 5 give "1.2 (5)", and any failure gives
        // "desconhecida".
        return runCatching {
            @Suppress("DEPRECATION")
            val info = packageManager.getPackageInfo(packageName, 0)
            @Suppress("DEPRECATION")
            val codigo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
            "${info.versionName} ($codigo)"
        }.getOrDefault("desconhecida")
    }

    private fun configurarWebView(savedInstanceState: Bundle?) {
        WebView.setWebContentsDebuggingEnabled(true)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // https pages are never allowed to load http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT

            // Desativa o zoom e ajusta a página à largura da tela.
            setSupportZoom(false)
            loadWithOverviewMode = true
            useWideViewPort = true

            allowFileAccess = false
            allowContentAccess = false
            safeBrowsingEnabled = true
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are refused, while first-party session cookies are kept;
            // iniciarDownload forwards them to DownloadManager.
            setAcceptThirdPartyCookies(webView, false)
        }

        // Pages call window.DVRNativePush.requestPermission(), isPermissionGranted() and
        // unregister(), as implemented in PushBridge.
        webView.addJavascriptInterface(PushBridge(), "DVRNativePush")

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d(
                    TAG_DIAGNOSTICO,
                    "console[${consoleMessage.messageLevel()}] " +
                        "${consoleMessage.message()} (${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})"
                )
                // Returning true marks the message as handled, after logging it under
                // TAG_DIAGNOSTICO.
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val uri = request.url
                val interna = ehUrlInterna(uri)
                Log.d(TAG_DIAGNOSTICO, "shouldOverrideUrlLoading url=$uri interna=$interna metodo=${request.method}")
                val paginaAtual = view.url?.let(Uri::parse)
                // When the current page is /central-assinante and an internal link leads to any
                // other path, the process is ended instead of navigating.
                if (interna && !reconstrucaoAgendada && paginaAtual?.path == "/central-assinante" && uri.path != "/central-assinante") {
                    reconstrucaoAgendada = true
                    Log.w(TAG_DIAGNOSTICO, "Saindo da central do assinante: reiniciando o app direto")
                    reiniciarAppCompletamente()
                    return true
                }
                // Internal URLs return false so the WebView loads them itself.
                if (interna) return false

                // Other URLs go to an outside app. Both branches return true, so the WebView never
                // loads them, even when no app can open them.
                return try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                    true
                } catch (_: Exception) {
                    true
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                Log.d(TAG_DIAGNOSTICO, "onPageStarted url=$url")
                // A new load clears the previous failure; onReceivedError can set it again during
                // this load.
                falhaPaginaPrincipal = false
                val uri = Uri.parse(url)
                salvarHostAtivo(this@MainActivity, uri.host)

                // Não limpa ao entrar em /logout: apenas marca, e a limpeza acontece
                // depois que a página de login termina de carregar.
                if (ehUrlInterna(uri) && (uri.path == "/logout" || uri.path == "/login" && uri.getQueryParameter("logout") == "1")) {
                    limpandoLogout = true
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                Log.d(TAG_DIAGNOSTICO, "onPageFinished url=$url falhaPaginaPrincipal=$falhaPaginaPrincipal")
                // The refresh spinner stops on every finish, but the error screen stays up if this
                // load failed in the main frame.
                refreshLayout.isRefreshing = false
                if (!falhaPaginaPrincipal) {
                    telaErro.visibility = View.GONE
                }
                forcarRedesenhoWebView()
                val uri = Uri.parse(url)
                // Cleanup waits until the chain ends on /login?logout=1; a finished /logout page
                // leaves the flag set. The return skips token injection, which happens after the
                // cleanup reloads the login page.
                if (limpandoLogout && ehUrlInterna(uri) && uri.path == "/login" && uri.getQueryParameter("logout") == "1") {
                    limparAposLogout()
                    return
                }
                // Every finished page gets the token again, so a freshly loaded page always
                // receives it.
                registrarTokenPushNaPagina()
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError
            ) {
                Log.w(
                    TAG_DIAGNOSTICO,
                    "onReceivedError url=${request.url} principal=${request.isForMainFrame} " +
                        "codigo=${error.errorCode} descricao=${error.description}"
                )
                // Subresource errors are only logged; only a main-frame failure shows the error
                // screen.
                if (request.isForMainFrame) {
                    falhaPaginaPrincipal = true
                    refreshLayout.isRefreshing = false
                    telaErro.visibility = View.VISIBLE
                }
            }

            // HTTP error statuses are only logged, and the response page still displays.
            override fun onReceivedHttpError(
                view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse
            ) {
                Log.w(
                    TAG_DIAGNOSTICO,
                    "onReceivedHttpError url=${request.url} principal=${request.isForMainFrame} " +
                        "status=${errorResponse.statusCode}"
                )
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                Log.w(TAG_DIAGNOSTICO, "onReceivedSslError url=${error.url} erro=${error.primaryError}")
                // Nunca aceitar certificados inválidos.
                handler.cancel()
            }

            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {
                Log.e(TAG_DIAGNOSTICO, "onRenderProcessGone didCrash=${detail.didCrash()}")
                // Returning true tells WebView the app handled the lost renderer; returning false
                // would make the framework end the app.
                if (view == webView) {
                    reiniciarAppCompletamente()
                }
                return true
            }
        }

        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            baixarArquivo(url, userAgent, contentDisposition, mimeType)
        }

        if (savedInstanceState != null) {
            // Restores the back/forward list written by onSaveInstanceState.
            webView.restoreState(savedInstanceState)
        }
    }

    private fun forcarRedesenhoWebView() {
        // Alterna a camada por um ciclo curto para forçar o redesenho da página.
        webView.postDelayed({
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            webView.postDelayed({
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                webView.invalidate()
            }, 120)
        }, 150)
    }

    /** Encerra o processo inteiro e deixa o usuário abrir tudo novamente. */
    private fun reiniciarAppCompletamente() {
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * Both read the saved host on each call, so a host recorded by onPageStarted applies to the
     * next URL built.
     */
    private fun urlBase(): String = "https://${hostAtivo(this)}/mobile"

    private fun urlLogin(): String = "https://${hostAtivo(this)}/login"

    /**
     * Only https counts, so http to an internal host is treated as external.
     */
    private fun ehUrlInterna(uri: Uri): Boolean {
        return uri.scheme.equals("https", ignoreCase = true) &&
            ehHostInterno(uri.host)
    }

    private fun solicitarIsencaoOtimizacaoBateria() {
        val powerManager = getSystemService(POWER_SERVICE) as? PowerManager ?: return
        // Stops if the service is missing or the app is already exempt. Otherwise the settings
        // screen opens on every onCreate until the exemption is granted.
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) return

        // Alguns aparelhos bloqueiam esta tela; a falha é ignorada.
        runCatching {
            startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:$packageName")
                }
            )
        }
    }

    private fun solicitarPermissaoPush() {
        // Before Android 13 there is no runtime permission, so nothing is asked. The bridge caller
        // still injects the token right after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            solicitarPermissaoNotificacoes.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun pushDesligado(): Boolean {
        // Set by the page's unregister and cleared by requestPermission; while it is true, the
        // token is never injected.
        return getSharedPreferences("push", Context.MODE_PRIVATE).getBoolean("push_disabled", false)
    }

    private fun setPushDesligado(valor: Boolean) {
        getSharedPreferences("push", Context.MODE_PRIVATE).edit().putBoolean("push_disabled", valor).apply()
    }

    private fun atualizarTokenPush() {
        // initializeApp returns null when no Firebase options are found, and push setup is then
        // skipped.
        if (FirebaseApp.initializeApp(this) == null) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("fcm_token", token).apply()
            // Stored under the same key the messaging service updates, then sent to the current
            // page.
            registrarTokenPushNaPagina()
        }
    }

    private fun registrarTokenPushNaPagina() {
        // Guards calls that could arrive before onCreate has built the WebView.
        if (!::webView.isInitialized) return
        // With no URL yet, the login URL of the active host is used, which counts as internal.
        val uri = Uri.parse(webView.url ?: urlLogin())
        if (!ehUrlInterna(uri)) return
        if (pushDesligado()) return
        val token = getSharedPreferences("push", Context.MODE_PRIVATE).getString("fcm_token", null) ?: return
        // JSONObject.quote turns the token into an escaped JavaScript string literal. Optional
        // chaining makes this a no-op when window.DVRPush is absent, and a rejected registration
        // is ignored.
        webView.evaluateJavascript(
            "window.DVRPush?.registerNativeToken(${JSONObject.quote(token)}, 'android', 'Aplicativo Android').catch(() => {});",
            null
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The notification's CLEAR_TOP and SINGLE_TOP flags deliver a push to a running activity
        // here instead of recreating it.
        abrirPushOuInicio(intent)
    }

    private fun abrirPushOuInicio(intent: Intent) {
        // The push extra takes precedence over a plain "url" extra.
        val target = intent.getStringExtra(DvrFirebaseMessagingService.EXTRA_URL) ?: intent.getStringExtra("url")
        val uri = when {
            target.isNullOrBlank() -> Uri.parse(urlBase())
            target.startsWith("/") -> Uri.parse("https://${hostAtivo(this)}$target")
            else -> Uri.parse(target)
        }
        webView.loadUrl(if (ehUrlInterna(uri)) uri.toString() else urlBase())
    }

    private inner class PushBridge {
        @JavascriptInterface
        fun requestPermission() {
            setPushDesligado(false)
            // JavascriptInterface methods are called off the main thread. Launching the permission
            // request and calling the WebView need the UI thread.
            runOnUiThread {
                solicitarPermissaoPush()
                registrarTokenPushNaPagina()
            }
        }

        @JavascriptInterface
        fun isPermissionGranted(): Boolean {
            // Before Android 13, this is true unless the page has unregistered.
            return !pushDesligado() && (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                )
        }

        @JavascriptInterface
        fun unregister() {
            // Impede que o token volte a ser registrado na página.
            setPushDesligado(true)
        }
    }

    private fun baixarArquivo(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        val uri = Uri.parse(url)
        if (!ehUrlInterna(uri)) {
            // Nunca baixar automaticamente um link para um domínio externo.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (_: Exception) {
                Toast.makeText(this, "Não foi possível abrir o download.", Toast.LENGTH_SHORT).show()
            }
            return
        }

        val download = DownloadPendente(url, userAgent, contentDisposition, mimeType)
        // Only Android 9 and lower need WRITE_EXTERNAL_STORAGE to write into the public Downloads
        // folder.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            downloadPendente = download
            solicitarPermissaoDownload.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            iniciarDownload(download)
        }
    }

    private fun iniciarDownload(download: DownloadPendente) {
        try {
            val uri = Uri.parse(download.url)
            // The name comes from Content-Disposition, then the URL path, with the MIME type
            // supplying an extension.
            val fileName = URLUtil.guessFileName(
                download.url,
                download.contentDisposition,
                download.mimeType
            )
            // Any failure while building or enqueuing the request, such as an unusable URI or
            // destination, ends in the catch and shows a toast.
            val request = DownloadManager.Request(uri)
                .setTitle(fileName)
                .setMimeType(download.mimeType)
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

            // Envia os cookies da sessão junto com o download.
            CookieManager.getInstance().getCookie(download.url)?.let {
                request.addRequestHeader("Cookie", it)
            }
            // Blank user agents are not sent.
            download.userAgent?.takeIf(String::isNotBlank)?.let {
                request.addRequestHeader("User-Agent", it)
            }

            val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)
            Toast.makeText(this, "Download iniciado.", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            Toast.makeText(this, "Não foi possível baixar a gravação.", Toast.LENGTH_LONG).show()
        }
    }

    private fun limparAposLogout() {
        // Cleared first. The login URL loaded at the end has no logout=1, so its onPageFinished
        // registers the token normally.
        limpandoLogout = false
        val cookieManager = CookieManager.getInstance()

        webView.clearHistory()
        // true also deletes the disk cache, not only memory.
        webView.clearCache(true)
        webView.clearFormData()

        WebStorage.getInstance().deleteAllData()
        // Removal is asynchronous. The login page loads only after the cookies are gone and
        // flushed, so it is not requested with the old session.
        cookieManager.removeAllCookies {
            cookieManager.flush()
            webView.loadUrl(urlLogin())
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the back/forward list for restoreState in configurarWebView.
        webView.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Resumes the WebView paused in onPause, then forces a redraw.
        webView.onResume()
        forcarRedesenhoWebView()
    }

    override fun onPause() {
        webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }
}
