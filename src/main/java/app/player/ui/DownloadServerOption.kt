package app.player.ui

import com.lordedex.app.data.model.UnifiedStream

/**
 * Opção de servidor para download.
 * 
 * @property label Nome do servidor
 * @property primaryStream O stream principal
 * @property streamOptions Lista de todas as opções de stream para este servidor
 * @property usesExtractorQualities True se este servidor usa qualidades do extractor
 */
data class DownloadServerOption(
    val label: String,
    val primaryStream: UnifiedStream,
    val streamOptions: List<UnifiedStream>,
    val usesExtractorQualities: Boolean
)
