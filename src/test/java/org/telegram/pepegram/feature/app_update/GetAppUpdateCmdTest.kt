/*
 * Submits GetAppUpdateCmd through CmdExecutor against a release channel built by ReleaseFixture
 * and checks each kind of response: UpdateAvailable with the parsed release, UpdateEmpty carrying
 * the existing update or a TL_help_noAppUpdate, and Failed. check starts the command in
 * CmdExecutor.stageScope and idles the main looper until the deferred completes, because work
 * posted to the UI thread runs only while the looper is idled. Some tests seed MessagesStorage's
 * chats and animatedEmoji to show that stored data is used before the server.
 */
package org.telegram.pepegram.feature.app_update

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.telegram.messenger.MessagesStorage
import org.telegram.messenger.SharedConfig
import org.telegram.pepegram.CmdExecutor
import org.telegram.pepegram.PepeController
import org.telegram.pepegram.ReleaseFixture
import org.telegram.pepegram.TestState
import org.telegram.pepegram.feature.app_update.GetAppUpdateCmd.GetAppUpdateResponse
import org.telegram.tgnet.ConnectionsManager
import org.telegram.tgnet.TLRPC

@RunWith(RobolectricTestRunner::class)
class GetAppUpdateCmdTest {

    @Before
    fun setUp() {
        TestState.reset()
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun check(account: Int = 0, shouldLoadSticker: Boolean = true): GetAppUpdateResponse {
        val cmd = GetAppUpdateCmd(account, ReleaseFixture.TAG, shouldLoadSticker)
        // getCompleted throws unless the deferred is done, hence the wait; it belongs to the
        // experimental coroutines API that the opt-in covers.
        val answer = CmdExecutor.stageScope.async { CmdExecutor.submitCmd(cmd) }
        TestState.idleUntil { answer.isCompleted }
        return answer.getCompleted() as GetAppUpdateResponse
    }

    private fun channelWith(text: String) {
        ReleaseFixture.putReleaseChannel(ReleaseFixture.release(5, text))
    }

    @Test
    fun channelResolvedByNameOffersTheNewRelease() {
        channelWith(ReleaseFixture.releaseText("10.3.0", "5235"))

        val update = (check() as GetAppUpdateResponse.UpdateAvailable).update

        assertEquals(ReleaseFixture.APK_ID, update.document.id)
        assertEquals("Faster chat loading.", update.text)
        assertEquals("10.3.0", update.version)
        assertEquals(ReleaseFixture.STICKER_ID, update.sticker.id)
        assertEquals(PepeController.appUpdatePackageUrl, update.url)
        // 2 | 4 | 8 is 14; the last test turns sticker loading off, which drops the 8 and gives 6.
        assertEquals(2 or 4 or 8, update.flags)
        assertTrue(update.can_not_skip)
        assertSame(update, SharedConfig.pendingAppUpdate)
        assertTrue(System.currentTimeMillis() - SharedConfig.lastUpdateCheckTime < 60_000)
    }

    @Test
    fun nothingToOfferAnswersEmpty() {
        // No channel has been put yet, so account 3 gets noAppUpdate; an empty channel then gives
        // the same answer for account 0.
        assertTrue((check(account = 3) as GetAppUpdateResponse.UpdateEmpty).existing is TLRPC.TL_help_noAppUpdate)

        ReleaseFixture.putReleaseChannel()
        assertTrue((check() as GetAppUpdateResponse.UpdateEmpty).existing is TLRPC.TL_help_noAppUpdate)

        channelWith(ReleaseFixture.releaseText("10.3.0", "5230"))
        // When the pending update already has the release's version 10.3.0, the answer is
        // UpdateEmpty with that existing update.
        SharedConfig.pendingAppUpdate = TLRPC.TL_help_appUpdate().apply { version = "10.3.0" }
        val same = (check() as GetAppUpdateResponse.UpdateEmpty).existing as TLRPC.TL_help_appUpdate
        assertEquals("10.3.0", same.version)
        assertFalse(same.can_not_skip)

        SharedConfig.pendingAppUpdate = null
        // An older release, 10.2.3, is not offered, and nothing is stored as pending.
        channelWith(ReleaseFixture.releaseText("10.2.3", "5230"))
        assertTrue(check() is GetAppUpdateResponse.UpdateEmpty)
        assertNull(SharedConfig.pendingAppUpdate)
    }

    @Test
    fun malformedReleaseMessagesFail() {
        val valid = ReleaseFixture.releaseText("10.3.0", "5230")
        // The cases are a tag with a _beta suffix, a message with no version_code line, and a
        // version_code without its colon.
        for (text in listOf(
            valid.replace(ReleaseFixture.TAG, ReleaseFixture.TAG + "_beta"),
            "Faster chat loading.\n\nversion_name: 10.3.0\n\n" + ReleaseFixture.TAG,
            valid.replace("version_code: 52400", "version_code 52400"),
        )) {
            // A reset in each round gives every check an empty server and no pending update.
            TestState.reset()
            channelWith(text)
            assertTrue(text, check() is GetAppUpdateResponse.Failed)
        }
        // The server's document filter never answers a message without a document; the parser
        // refuses one all the same.
        val noDocument = ReleaseFixture.release(5, valid).apply { media = null }
        assertTrue(ResolveAppUpdateInfoFromMessageUseCase(ReleaseFixture.TAG).execute(noDocument).isFailure)
    }

    @Test
    fun serverErrorAndNonChannelFail() {
        channelWith(ReleaseFixture.releaseText("10.3.0", "5230"))
        // The stored channel's access_hash of 1 differs from the fixture's, and with it stored the
        // command fails instead of answering.
        MessagesStorage.getInstance(0).chats[PepeController.releaseChannelId] =
            ReleaseFixture.channel().apply { access_hash = 1 }
        assertTrue(check() is GetAppUpdateResponse.Failed)

        TestState.reset()
        // A chat with the channel's id and name that is a plain Chat, not a channel, is not
        // accepted.
        ConnectionsManager.chats.add(TLRPC.Chat().apply {
            id = PepeController.releaseChannelId
            username = PepeController.releaseChannelName
        })
        assertTrue(check() is GetAppUpdateResponse.Failed)
    }

    @Test
    fun storedPeerAndStickerAreUsedBeforeTheServer() {
        channelWith(ReleaseFixture.releaseText("10.3.0", "5230"))
        // After the rename, looking the channel up by name would fail, so success shows the stored
        // channel was used.
        ConnectionsManager.chats[0].username = "renamed"
        MessagesStorage.getInstance(0).chats[PepeController.releaseChannelId] = ReleaseFixture.channel()
        // The sticker is moved from the server into the stored animated emoji, so getting back the
        // same object shows it was read from storage.
        val stored = ConnectionsManager.documents.remove(ReleaseFixture.STICKER_ID)!!
        MessagesStorage.getInstance(0).animatedEmoji[ReleaseFixture.STICKER_ID] = stored

        val update = (check() as GetAppUpdateResponse.UpdateAvailable).update
        assertSame(stored, update.sticker)
        assertFalse(update.can_not_skip)
    }

    @Test
    fun withoutStickerLoadingTheStickerStaysUnset() {
        channelWith(ReleaseFixture.releaseText("10.3.0", "5230"))

        val update = (check(shouldLoadSticker = false) as GetAppUpdateResponse.UpdateAvailable).update
        assertNull(update.sticker)
        assertEquals(2 or 4, update.flags)
    }
}
