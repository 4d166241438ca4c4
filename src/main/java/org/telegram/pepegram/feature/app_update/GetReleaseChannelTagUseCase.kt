package org.telegram.pepegram.feature.app_update

/**
 * The hashtag that ends every release message in the release channel.
 */
object GetReleaseChannelTagUseCase {

    fun execute(): String = "#release"
}
