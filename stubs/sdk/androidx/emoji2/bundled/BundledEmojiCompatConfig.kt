// Stand-in for androidx.emoji2:emoji2-bundled's BundledEmojiCompatConfig, which is not served here.
// It carries no emoji font: its loader reports failure, so EmojiCompat ends in LOAD_STATE_FAILED and
// the emoji panel shows the raw sequences, as its code already allows.
package androidx.emoji2.bundled

import android.content.Context
import androidx.emoji2.text.EmojiCompat

@Suppress("UNUSED_PARAMETER")
class BundledEmojiCompatConfig(context: Context) : EmojiCompat.Config(FailingMetadataLoader) {
    private object FailingMetadataLoader : EmojiCompat.MetadataRepoLoader {
        override fun load(loaderCallback: EmojiCompat.MetadataRepoLoaderCallback) {
            loaderCallback.onFailed(IllegalStateException("The bundled emoji font is not part of this build."))
        }
    }
}
