/*
 * Checks how DvrFirebaseMessagingService turns an incoming push into a system notification, using
 * Robolectric to build the service and read what NotificationManager holds. The helper receber
 * packs string pairs into a Bundle, hands it to onMessageReceived as a RemoteMessage, and reads
 * back the notification posted under the message id's hash. The single test covers two cases: a
 * message with a title, body and internal path, and one with neither texts nor an internal path,
 * where defaults are used.
 */
package br.com.dortarex.dvr

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DvrFirebaseMessagingServiceTest {

    /**
     * Built once per test instance; JUnit creates a new instance for each test method, so no
     * service state carries between tests.
     */
    private val servico = Robolectric.buildService(DvrFirebaseMessagingService::class.java).create().get()
    /**
     * Shadow of the application's NotificationManager, from which receber reads posted
     * notifications back.
     */
    private val notificacoes = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

    /**
     * The dados pairs become RemoteMessage data, and the gcm.n.* keys are read by RemoteMessage as
     * notification fields.
     */
    private fun receber(id: String, vararg dados: Pair<String, String>): Notification {
        val mensagem = Bundle().apply { dados.forEach { putString(it.first, it.second) } }
        // "google.message_id" sets the RemoteMessage message id that receber passes in.
        servico.onMessageReceived(RemoteMessage(mensagem.apply { putString("google.message_id", id) }))
        // The service posts under id.hashCode(), so a message id maps to a notification id, e.g.
        // "m1" to "m1".hashCode(); getNotification returns null if nothing was posted under it.
        return notificacoes.getNotification(id.hashCode())
    }

    @Test
    fun alertaMostraNotificacaoQueAbreOCaminhoDaMensagem() {
        // Title and body arrive as notification keys, while "url" is plain data holding a relative
        // path.
        val alerta = receber(
            "m1", "gcm.n.e" to "1", "gcm.n.title" to "Movimento", "gcm.n.body" to "Câmera 3", "url" to "/cameras/3"
        )
        assertEquals("camera_alerts", alerta.channelId)
        assertEquals("Movimento", alerta.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Câmera 3", alerta.extras.getString(Notification.EXTRA_TEXT))

        // The tap intent is read back from the PendingIntent and used to launch MainActivity, so
        // the path is followed all the way to the WebView.
        val toque = shadowOf(alerta.contentIntent).savedIntent
        val atividade = Robolectric.buildActivity(MainActivity::class.java, toque).setup().get()
        assertEquals(MainActivity::class.java.name, toque.component!!.className)
        // The relative path "/cameras/3" is resolved against the app's base address before the
        // WebView loads it.
        assertEquals("https://dvr.cameras.example/cameras/3", shadowOf(atividade.webView).lastLoadedUrl)

        // Sem notificação nem caminho interno: textos padrão e /mobile.
        val padrao = receber("m2", "url" to "https://evil.example/cameras")
        assertEquals("Sistema de Câmeras", padrao.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Há um novo alerta.", padrao.extras.getString(Notification.EXTRA_TEXT))
        // The tap intent keeps the fallback as a path in the "push_url" extra rather than a full
        // address.
        assertEquals("/mobile", shadowOf(padrao.contentIntent).savedIntent.getStringExtra("push_url"))
    }
}
