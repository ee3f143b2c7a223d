package br.com.dortarex.dvr

import android.content.Context

private const val TAG_DIAGNOSTICO = "DvrWebView"

// Hosts internos do app.
private const val HOST_PADRAO = "dvr.cameras.example"
private val HOSTS_INTERNOS = setOf("dvr.cameras.example")

// Guarda o host ativo entre sessões.
private const val PREFS_APP = "app"
private const val PREF_HOST_ATIVO = "host_ativo"

private fun ehHostInterno(host: String?): Boolean =
    host?.lowercase() in HOSTS_INTERNOS

private fun hostAtivo(ctx: Context): String {
    // Usa o host salvo se for interno; senão, o HOST_PADRAO.
    val salvo = ctx.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE).getString(PREF_HOST_ATIVO, null)
    // salvo is non-null here, since null fails ehHostInterno.
    return if (ehHostInterno(salvo)) salvo!!.lowercase() else HOST_PADRAO
}

private fun salvarHostAtivo(ctx: Context, host: String?) {
    val normalizado = host?.lowercase() ?: return
    // Skips the write when the host isn't internal or matches the active one, including the
    // default when nothing is saved.
    if (!ehHostInterno(normalizado) || normalizado == hostAtivo(ctx)) return
    ctx.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE).edit().putString(PREF_HOST_ATIVO, normalizado).apply()
}
