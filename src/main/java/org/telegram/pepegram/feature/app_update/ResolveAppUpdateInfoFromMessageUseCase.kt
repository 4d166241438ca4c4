/*
 * Turns a release-channel message into update info: execute wraps resolveModel and turns any
 * thrown error into Result.failure. resolveModel splits the text on blank lines, takes the release
 * notes from block 1 and the metadata from block 2, checks the last block against
 * releaseChannelTag, and requires a media document.
 */
package org.telegram.pepegram.feature.app_update

import org.telegram.tgnet.TLRPC

class ResolveAppUpdateInfoFromMessageUseCase(private val releaseChannelTag: String) {

    // Each line of the metadata block is a "key: value" pair
    private fun resolveMetadata(allMessage: String): Array<String> {
        val metadataBlocks = allMessage.split("\n")
        // Only slots 0, 1 and 2 are filled, for version_name, version_code and not_skip_version,
        // and a key that never appears leaves its slot as an empty string.
        val metadataItems = Array(size = metadataBlocks.size) { "" }

        for (metaData in metadataBlocks) {
            // A line without a colon throws here, and execute turns that into a failure.
            val (name, value) = metaData.split(":")
            when (name.trim()) {
                "version_name" -> metadataItems[0] = value.trim()
                "version_code" -> metadataItems[1] = value.trim()
                "not_skip_version" -> metadataItems[2] = value.trim()
            }
        }

        return metadataItems
    }

    private fun resolveModel(rawMessage: TLRPC.Message): AppUpdateInfoFromMessage {
        val rawMessageText = rawMessage.message
        val entities = rawMessage.entities
        if (entities.isEmpty()) {
            throw IllegalArgumentException("entities cannot be empty")
        }

        // Blocks are separated by blank lines; block 0 is skipped, so at least four are needed
        // (for example title, notes, metadata, tag).
        val blocks = rawMessageText.split("\n\n")
        if (blocks.size < 4) {
            throw IllegalArgumentException("blocks size in the message is invalid: $rawMessageText")
        }

        val releaseNotes = blocks[1].trim()

        // Takes the first custom emoji entity's document id, or null if there is none.
        val stickerDocumentId = entities
            .asSequence()
            .filterIsInstance<TLRPC.TL_messageEntityCustomEmoji>()
            .firstOrNull()
            ?.document_id

        val metaData = resolveMetadata(blocks[2].trim())

        // The last block holds the release channel hashtag
        val tag = blocks[blocks.lastIndex].trim()
        if (tag != releaseChannelTag) {
            throw IllegalArgumentException("Hashtag '$tag' is not expected '$releaseChannelTag'")
        }

        val document = rawMessage.media?.document
            ?: throw IllegalArgumentException("can't resolve document from message")

        return AppUpdateInfoFromMessage(
            releaseNotes = releaseNotes,
            document = document,
            sticker = stickerDocumentId,
            versionName = metaData[0],
            versionCode = metaData[1].toInt(),
            cannotSkipCode = metaData[2].toInt(),
        )
    }

    /**
     * Catching Throwable means every parse error is returned as a failed Result, never thrown.
     */
    fun execute(rawMessage: TLRPC.Message): Result<AppUpdateInfoFromMessage> {
        return try {
            Result.success(resolveModel(rawMessage))
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    class AppUpdateInfoFromMessage(
        val releaseNotes: String,
        val document: TLRPC.Document,
        val sticker: Long?,
        val versionName: String,
        val versionCode: Int,
        val cannotSkipCode: Int,
    )
}
