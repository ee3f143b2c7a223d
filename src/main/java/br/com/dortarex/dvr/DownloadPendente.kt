package br.com.dortarex.dvr

/**
 * Pedido de download pendente.
 */
internal data class DownloadPendente(
    val url: String,
    val userAgent: String?,
    val contentDisposition: String?,
    val mimeType: String?
)
