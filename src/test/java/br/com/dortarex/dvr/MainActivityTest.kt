/*
 * Drives MainActivity under Robolectric and checks its WebView shell: which address opens at start
 * or from an intent, how links, errors, downloads, logout, SSL and renderer failures are handled,
 * and how the push token reaches the page. The extension properties find the views by position in
 * the tree that onCreate builds, and cliente exposes the WebViewClient so tests can call its
 * callbacks directly. Most tests start through iniciar, which discards the battery-exemption
 * request, so ultimaAtividade then reports only intents caused by the test. Each started-activity
 * intent is consumed when read, so the order of reads matters.
 */
package br.com.dortarex.dvr

import android.Manifest
import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * Base address the activity treats as internal; expected URLs in the tests are built from it.
 */
private const val BASE = "https://dvr.cameras.example"

// As vistas que MainActivity monta no onCreate.
internal val MainActivity.raiz get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
/**
 * The root holds the SwipeRefreshLayout at index 0 and the error screen at index 1; reordering
 * views in onCreate breaks these lookups.
 */
internal val MainActivity.refresh get() = raiz.getChildAt(0) as SwipeRefreshLayout
/**
 * single() fails unless the refresh layout holds exactly one WebView.
 */
internal val MainActivity.webView get() = refresh.children.filterIsInstance<WebView>().single()
internal val MainActivity.telaErro get() = raiz.getChildAt(1) as LinearLayout
/**
 * Gives the tests the client the activity installed, so they can call its callbacks without a real
 * page load.
 */
internal val MainActivity.cliente get() = shadowOf(webView).webViewClient

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Shared application whose prefs, system services and started-activity queue the tests
     * inspect.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Inicia a atividade como o telefone e descarta o pedido de isenção de bateria. */
    private fun iniciar(intent: Intent = Intent()): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also {
            // Removes the battery-exemption intent pushed during setup, so it is not mistaken for
            // an intent the test caused.
            shadowOf(app).clearNextStartedActivities()
        }

    /**
     * Minimal GET request; only the URL and whether it is for the main frame (default true) vary
     * between tests.
     */
    private fun pedido(url: String, principal: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = principal
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Host-lookup failure used to simulate a page that cannot be reached.
     */
    private val erro = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * Pops the next started intent from the queue, so each call returns a different intent and
     * returns null once none are left.
     */
    private fun ultimaAtividade(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun inicioAbreMobileSobTelaDeErroOcultaEPedeIsencaoDeBateria() {
        // Built without iniciar so the battery-exemption request stays in the queue.
        val atividade = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()

        println("MainActivity abriu ${shadowOf(atividade.webView).lastLoadedUrl}")
        assertEquals("$BASE/mobile", shadowOf(atividade.webView).lastLoadedUrl)
        assertTrue(atividade.webView.parent is SwipeRefreshLayout)
        assertEquals(View.GONE, atividade.telaErro.visibility)
        val pedidoBateria = ultimaAtividade()!!
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pedidoBateria.action)
        // The request targets this app by a "package:" URI naming its own package.
        assertEquals("package:br.com.dortarex.dvr", pedidoBateria.dataString)

        // Já isento: não pede de novo.
        val energia = app.getSystemService(PowerManager::class.java)
        // Once the package is marked exempt, the next start must leave the queue empty.
        shadowOf(energia).setIgnoringBatteryOptimizations(app.packageName, true)
        Robolectric.buildActivity(MainActivity::class.java, Intent()).setup()
        assertNull(ultimaAtividade())
    }

    @Test
    fun abreEnderecoDadoOuVoltaParaMobile() {
        // Both extras are set and "push_url" wins, so its path is loaded instead of "url".
        val controle = iniciar(Intent().putExtra("push_url", "/cameras/2").putExtra("url", "/outra"))
        val shadow = shadowOf(controle.get().webView)
        assertEquals("$BASE/cameras/2", shadow.lastLoadedUrl)

        // Only https addresses on the base host are kept, query included; another host, plain http
        // or a blank string all fall back to /mobile.
        val casos = mapOf(
            "$BASE/gravacoes?dia=1" to "$BASE/gravacoes?dia=1",
            "https://evil.example/mobile" to "$BASE/mobile",
            "http://dvr.cameras.example/cameras" to "$BASE/mobile",
            " " to "$BASE/mobile"
        )
        for ((dado, esperado) in casos) {
            // newIntent reuses the running activity, so each case reloads the same WebView.
            controle.newIntent(Intent().putExtra("url", dado))
            // The input is passed as the assertion message so a failing case names itself.
            assertEquals(dado, esperado, shadow.lastLoadedUrl)
        }
    }

    @Test
    fun hostAtivoSoGuardaHostsInternos() {
        val prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE)
        // A stored "host_ativo" that is not the base host is ignored at start.
        prefs.edit().putString("host_ativo", "EVIL.example").commit()
        val atividade = iniciar().get()
        assertEquals("$BASE/mobile", shadowOf(atividade.webView).lastLoadedUrl)

        // Starting a page on another host leaves the stored value unchanged.
        atividade.cliente.onPageStarted(atividade.webView, "https://outro.example/mobile", null)
        assertEquals("EVIL.example", prefs.getString("host_ativo", null))

        // Host matching ignores case, so the mixed-case base host is accepted and still loads
        // /mobile.
        prefs.edit().putString("host_ativo", "DVR.Cameras.Example").commit()
        assertEquals("$BASE/mobile", shadowOf(iniciar().get().webView).lastLoadedUrl)
    }

    @Test
    fun linksInternosFicamNoWebViewEOsDemaisVaoParaOSistema() {
        val atividade = iniciar().get()
        val webView = atividade.webView

        // false tells the WebView to load the internal https link itself, and no intent is
        // started.
        assertFalse(atividade.cliente.shouldOverrideUrlLoading(webView, pedido("$BASE/cameras")))
        assertNull(ultimaAtividade())
        for (url in listOf("http://dvr.cameras.example/cameras", "https://evil.example/")) {
            // Plain http on the base host counts as external, as does any other host: true blocks
            // the load and an ACTION_VIEW intent carries the same URL.
            assertTrue(atividade.cliente.shouldOverrideUrlLoading(webView, pedido(url)))
            val externo = ultimaAtividade()!!
            assertEquals(Intent.ACTION_VIEW, externo.action)
            assertEquals(url, externo.dataString)
        }
        // Overridden links never reach the WebView, so its last load is still the startup page.
        assertEquals("$BASE/mobile", shadowOf(webView).lastLoadedUrl)

        // Sair da central do assinante para outra página interna encerra o processo.
        webView.loadUrl("$BASE/central-assinante")
        // Staying on the same path with a different query does not end the process.
        assertFalse(atividade.cliente.shouldOverrideUrlLoading(webView, pedido("$BASE/central-assinante?aba=2")))
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()))
        // Leaving that path for another internal page returns true and kills the app's own
        // process.
        assertTrue(atividade.cliente.shouldOverrideUrlLoading(webView, pedido("$BASE/mobile")))
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
    }

    @Test
    fun telaDeErroApareceNaFalhaPrincipalETentarNovamenteRecarrega() {
        val atividade = iniciar().get()
        val webView = atividade.webView
        val tela = atividade.telaErro

        // Errors on subresources (not main frame) are ignored.
        atividade.cliente.onReceivedError(webView, pedido("$BASE/app.js", principal = false), erro)
        assertEquals(View.GONE, tela.visibility)

        // A main-frame error only shows the screen once onPageFinished runs for that page.
        atividade.cliente.onReceivedError(webView, pedido("$BASE/mobile"), erro)
        atividade.cliente.onPageFinished(webView, "$BASE/mobile")
        assertEquals(View.VISIBLE, tela.visibility)
        // The error screen's child 2 shows the app version as "Versão <name> (<code>)".
        assertEquals("Versão 1.0 (1)", (tela.getChildAt(2) as TextView).text)

        val botao = tela.getChildAt(1) as Button
        assertEquals("Tentar novamente", botao.text)
        // The retry button hides the screen and calls reload once.
        botao.performClick()
        assertEquals(View.GONE, tela.visibility)
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // Puxar para atualizar recarrega; a página seguinte que termina sem falha esconde a tela.
        atividade.cliente.onReceivedError(webView, pedido("$BASE/mobile"), erro)
        // SwipeRefreshLayout keeps no public getter for its listener, so it is read from the
        // "mListener" field by reflection.
        val ouvinte = ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(atividade.refresh, "mListener")
        ouvinte.onRefresh()
        assertEquals(2, shadowOf(webView).reloadInvocations)
        // After a pull-to-refresh reload, finishing the page without a new error leaves the screen
        // hidden.
        atividade.cliente.onPageFinished(webView, "$BASE/mobile")
        assertEquals(View.GONE, tela.visibility)
        atividade.cliente.onReceivedError(webView, pedido("$BASE/mobile"), erro)
        // A failure followed by a new page start does not show the screen when that new page
        // finishes.
        atividade.cliente.onPageStarted(webView, "$BASE/cameras", null)
        atividade.cliente.onPageFinished(webView, "$BASE/cameras")
        assertEquals(View.GONE, tela.visibility)
    }

    @Test
    fun voltarUsaOHistoricoDoWebViewEDepoisFechaATela() {
        val atividade = iniciar().get()
        val shadow = shadowOf(atividade.webView)

        // With history available, back calls goBack instead of closing.
        shadow.setCanGoBack(true)
        atividade.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(atividade.isFinishing)

        // With no history left, back finishes the activity.
        shadow.setCanGoBack(false)
        atividade.onBackPressedDispatcher.onBackPressed()
        assertTrue(atividade.isFinishing)
    }

    @Test
    fun logoutLimpaOsDadosEAbreOLogin() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie(BASE, "sessao=abc")
        // A saved push token must not be sent to the login page loaded after logout.
        app.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("fcm_token", "t").commit()
        val atividade = iniciar().get()
        val webView = atividade.webView

        // Starting /logout and then finishing a page on /login triggers the cleanup.
        atividade.cliente.onPageStarted(webView, "$BASE/logout", null)
        atividade.cliente.onPageFinished(webView, "$BASE/login?logout=1")

        val shadow = shadowOf(webView)
        assertTrue(shadow.wasClearHistoryCalled())
        // The cache is cleared including disk files, and cookies for the base host are removed.
        assertTrue(shadow.didClearCacheIncludeDiskFiles())
        assertTrue(shadow.wasClearFormDataCalled())
        assertNull(cookies.getCookie(BASE))
        // After cleanup the plain /login page is loaded without query, and no JavaScript is run.
        assertEquals("$BASE/login", shadow.lastLoadedUrl)
        assertNull(shadow.lastEvaluatedJavascript)
    }

    @Test
    fun tokenDoPushChegaAPaginaInternaSalvoODesligamento() {
        // onNewToken stores a token containing a double quote, to check escaping in the injected
        // script.
        Robolectric.buildService(DvrFirebaseMessagingService::class.java).create().get().onNewToken("to\"ken")
        val atividade = iniciar().get()
        val webView = atividade.webView
        val shadow = shadowOf(webView)

        webView.loadUrl("https://evil.example/")
        // Pages outside the base host never receive the token.
        atividade.cliente.onPageFinished(webView, "https://evil.example/")
        assertNull(shadow.lastEvaluatedJavascript)

        webView.loadUrl("$BASE/mobile")
        atividade.cliente.onPageFinished(webView, "$BASE/mobile")
        // The quote is escaped inside a JSON string, so to"ken is injected as "to\"ken"; optional
        // chaining and catch keep pages without DVRPush from failing.
        assertEquals(
            "window.DVRPush?.registerNativeToken(\"to\\\"ken\", 'android', 'Aplicativo Android').catch(() => {});",
            shadow.lastEvaluatedJavascript
        )
    }

    @Test
    fun ponteJsLigaPedePermissaoEDesligaOPush() {
        app.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("fcm_token", "tok").commit()
        val atividade = iniciar().get()
        val shadow = shadowOf(atividade.webView)
        // The page-facing bridge is registered under "DVRNativePush"; its methods take no
        // arguments and are called by reflection.
        val ponte = shadow.getJavascriptInterface("DVRNativePush")
        fun chamar(metodo: String) = ponte.javaClass.getMethod(metodo).invoke(ponte)

        // After unregister, finishing an internal page injects no token script.
        chamar("unregister")
        assertEquals(false, chamar("isPermissionGranted"))
        atividade.cliente.onPageFinished(atividade.webView, "$BASE/mobile")
        assertNull(shadow.lastEvaluatedJavascript)

        // requestPermission asks for POST_NOTIFICATIONS and also re-sends the saved token to the
        // page.
        chamar("requestPermission")
        val pedidoPermissao = shadowOf(atividade).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), pedidoPermissao.requestedPermissions.toList())
        assertTrue(shadow.lastEvaluatedJavascript.contains("\"tok\""))
        // isPermissionGranted reports the current grant state, false until the test grants it.
        assertEquals(false, chamar("isPermissionGranted"))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, chamar("isPermissionGranted"))
    }

    @Test
    fun downloadInternoVaiParaODownloadManagerEExternoParaOSistema() {
        CookieManager.getInstance().setCookie(BASE, "sessao=abc")
        val atividade = iniciar().get()
        val ouvinte = shadowOf(atividade.webView).downloadListener
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))

        // An internal download becomes a DownloadManager request titled with the
        // Content-Disposition file name and carrying the session cookie and the given User-Agent.
        ouvinte.onDownloadStart("$BASE/gravacoes/1", "Navegador/1", "attachment; filename=\"cam1.mp4\"", "video/mp4", 10)
        assertEquals(1, downloads.requestCount)
        val pedido = shadowOf(downloads.getRequest(0))
        assertEquals("cam1.mp4", pedido.title)
        assertTrue(pedido.requestHeaders.any { it.first == "Cookie" && it.second.contains("sessao=abc") })
        assertTrue(pedido.requestHeaders.any { it.first == "User-Agent" && it.second == "Navegador/1" })
        assertEquals("Download iniciado.", ShadowToast.getTextOfLatestToast())

        // Downloads from another host create no request and are handed to the system as an
        // ACTION_VIEW intent.
        ouvinte.onDownloadStart("https://evil.example/x.mp4", null, null, "video/mp4", 10)
        assertEquals(1, downloads.requestCount)
        assertEquals("https://evil.example/x.mp4", ultimaAtividade()!!.dataString)
    }

    @Test
    fun downloadNoAndroid9PedeEscritaENaNegativaAvisa() {
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static field that persists in the test sandbox, so it is set to P (28) here
        // and restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            // One DownloadManager shadow serves both rounds: denying first leaves the count at 0,
            // and granting then brings it to 1.
            for (concedida in listOf(false, true)) {
                val atividade = iniciar().get()
                shadowOf(atividade.webView).downloadListener.onDownloadStart("$BASE/gravacoes/2", null, null, "video/mp4", 10)
                val pedido = shadowOf(atividade).lastRequestedPermission
                // On API 28 a download first asks for WRITE_EXTERNAL_STORAGE and waits for the
                // result.
                assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, pedido.requestedPermissions.single())
                val resultado = if (concedida) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                // The request code from the pending request is passed back so the activity can
                // match the result to the held download.
                atividade.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(resultado))
                assertEquals(if (concedida) 1 else 0, downloads.requestCount)
                if (!concedida) assertEquals("Permissão necessária para salvar em Downloads.", ShadowToast.getTextOfLatestToast())
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun sslCanceladoRendererReiniciaEstadoSalvoECicloDeVida() {
        val controle = iniciar()
        val atividade = controle.get()
        val webView = atividade.webView

        // SslErrorHandler has no public constructor, so it is built by reflection.
        val ssl = ReflectionHelpers.callConstructor(SslErrorHandler::class.java)
        atividade.cliente.onReceivedSslError(webView, ssl, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, BASE))
        // Certificate errors are always cancelled, never allowed to proceed.
        assertTrue(shadowOf(ssl).wasCancelCalled())
        assertFalse(shadowOf(ssl).wasProceedCalled())

        val detalhe = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true reports the renderer loss as handled, and the app then kills its own
        // process.
        assertTrue(atividade.cliente.onRenderProcessGone(webView, detalhe))
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))

        // History entry that must survive recreation through saved state.
        shadowOf(webView).pushEntryToHistory("$BASE/cameras/7")
        // Pause and resume are forwarded to the WebView.
        controle.pause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        controle.resume()
        assertTrue(shadowOf(webView).wasOnResumeCalled())
        // Recreation destroys the old WebView, and the new one restores the saved page and loads
        // it.
        val recriada = controle.recreate().get()
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertEquals("$BASE/cameras/7", recriada.webView.url)
        assertEquals("$BASE/cameras/7", shadowOf(recriada.webView).lastLoadedUrl)
    }
}
